/*
 * Contract for showing and dismissing a progress dialog and a progress bar.
 */
package cat.olivarra1.livewind.main;

public interface ProgressBarDisplayer {
	public void showProgressDialog();

	public void dismissProgressDialog();

	public void showProgressBar();

	public void hideProgressBar();
}
