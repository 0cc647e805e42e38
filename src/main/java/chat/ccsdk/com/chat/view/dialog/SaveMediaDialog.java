/*
 * Full-width dialog offering to save or cancel for a media item. A tap on save calls
 * OnSaveListener.onSave, and a tap on either view dismisses the dialog.
 */
package chat.ccsdk.com.chat.view.dialog;

import android.content.Context;
import android.view.View;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseDialog;

public class SaveMediaDialog extends BaseDialog<SaveMediaDialog> implements View.OnClickListener {
    private Context context;
    private OnSaveListener listener;
    public  SaveMediaDialog(Context context,OnSaveListener listener) {
        super(context);
        this.context=context;
        this.listener=listener;
    }
    @Override
    public void onClick(View view) {
        // Cancel skips the listener and falls through to dismiss.
        if(view.getId()==R.id.tv_save){
            if(listener!=null)
            listener.onSave();
        }
        dismiss();
    }

    @Override
    public View createView() {
        // Click handlers are attached while the view is built; setupViews() does nothing.
        widthScale(1f);
        // Inflates with the Context given to the constructor instead of baseContext.
        View dialogView = View.inflate(context, R.layout.dialog_save_media, null);
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_save).setOnClickListener(this);
        return dialogView;
    }

    @Override
    public void setupViews() {

    }
    public interface OnSaveListener{
        void onSave();
    }
}
