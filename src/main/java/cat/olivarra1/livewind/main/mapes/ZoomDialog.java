/*
 * Shows a given bitmap enlarged in a full-screen dialog with no title bar, which a tap on its
 * close image dismisses.
 */
package cat.olivarra1.livewind.main.mapes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;

import cat.olivarra1.livewind.R;

public class ZoomDialog extends Dialog {

	private final Bitmap bitmap;

	public ZoomDialog(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        this.setContentView(R.layout.mapes_zoom);
        // Set after the content so the dialog window spans the whole screen instead of wrapping
        // its content.
        this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        ImageView imgTancar = (ImageView)this.findViewById(R.id.imgTancar);
        imgTancar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZoomDialog.this.dismiss();
			}
		});
        
        ImageView imgZoom = (ImageView)this.findViewById(R.id.imgZoom);
        // The bitmap handed to the constructor is displayed as is, with no scaling done here.
        imgZoom.setImageBitmap(this.bitmap);
        
	}
}
