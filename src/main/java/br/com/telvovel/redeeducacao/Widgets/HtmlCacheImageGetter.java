/*
 * Supplies images for Html.fromHtml by reading the file that DataHandler.getImageFile resolves
 * from the image source path. It decodes the bitmap with density scaling and scales it relative to
 * the play text size. The width is capped at 80% of the system display width, and the result is
 * returned as a BitmapDrawable whose bounds match its intrinsic size. Any failure is logged and
 * yields null.
 */
package br.com.telvovel.redeeducacao.Widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import br.com.telvovel.redeeducacao.Models.DataHandler;
import br.com.telvovel.redeeducacao.R;

import java.io.FileInputStream;
import java.io.InputStream;

public class HtmlCacheImageGetter implements Html.ImageGetter {
	/**
	 * Taken from Resources.getSystem() rather than the context, so the width cap uses the whole
	 * system display's width.
	 */
	private DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	private final Context context;
	private static final float formulaScaleFactor = 1.5f;
	
	public HtmlCacheImageGetter(Context context) {
		this.context = context;
	}
	
	public HtmlCacheImageGetter(TextView textView) {
		this.context = textView.getContext();
	}

	@Override
	public Drawable getDrawable(String pathToImg) {
		try {
			DisplayMetrics dpm =
					context.getResources().getDisplayMetrics();
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Converts play_text_size from pixels back to dp, then multiplies by 1.5/30: a 20 dp
			// size gives 20 × 1.5 / 30 = 1.0, leaving the decoded width unchanged, while 40 dp
			// gives 2.0.
			float ratio =
					context.getResources().getDimension(
							R.dimen.play_text_size)
							/ dpm.density * formulaScaleFactor/ 30;
			o.inScreenDensity = dpm.densityDpi;
			o.inTargetDensity = dpm.densityDpi;
			// With inDensity 160 and inTargetDensity set to the device dpi, the decoder scales the
			// bitmap by dpi/160, e.g. twice as large on a 320 dpi screen.
			o.inDensity = 160; // medium density
			InputStream imageIS  = new FileInputStream(DataHandler.getImageFile(pathToImg));
			Bitmap bitmap =
					BitmapFactory.decodeStream(imageIS, null, o);
			imageIS.close();
			if (bitmap == null)
				throw new Exception("Bitmap loaded from cache returned Null");
			float aspect =
					((float) bitmap.getWidth() / bitmap
							.getHeight());
			// A zero-width bitmap gives aspect 0; forcing 1 keeps nWidth / aspect from dividing by
			// zero.
			aspect = (aspect == 0) ? 1f : aspect;
			// The width is capped at 80% of the screen width; the height follows from the aspect
			// ratio.
			float nWidth =
					Math.min(0.8f * metrics.widthPixels, ratio
							* bitmap.getWidth());
			bitmap =
					Bitmap.createScaledBitmap(bitmap,
							(int) nWidth, (int) (nWidth / aspect),
							true);
			BitmapDrawable drawable =
					new BitmapDrawable(context.getResources(), bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			drawable.setGravity(Gravity.CENTER_VERTICAL);
			return drawable;
		} catch (Exception x) {
			Log.e("RedeEducação", "Imagem não encontrada no cache: "
					+ pathToImg);
		}
		return null;
	}
}
