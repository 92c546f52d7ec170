/*
 * The implementer returns true to consume a back press; false lets Main go back.
 */
package cat.olivarra1.livewind.main;

public interface BackKeyListener {
	public boolean onBackKeyPressed();
}
