/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package sj.keyboard.utils.imageloader;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

/** Shows keyboard pictures given as drawable:// names or file:// paths. */
public class ImageLoader {
    private static ImageLoader instance;
    private final Context context;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public void displayImage(String uri, ImageView imageView) {
        if (ImageBase.Scheme.DRAWABLE.belongsTo(uri)) {
            int id = context.getResources().getIdentifier(ImageBase.Scheme.DRAWABLE.crop(uri), "drawable",
                    context.getPackageName());
            if (id != 0) {
                imageView.setImageResource(id);
            }
        } else if (ImageBase.Scheme.FILE.belongsTo(uri)) {
            imageView.setImageURI(Uri.fromFile(new File(ImageBase.Scheme.FILE.crop(uri))));
        }
    }
}
