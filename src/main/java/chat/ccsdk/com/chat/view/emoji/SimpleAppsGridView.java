/*
 * Panel of shortcut buttons (picture, take picture, order choose) inflated from a layout into this
 * LinearLayout. Each tap reaches OnAppClickListener as a position code: 1 for picture, 0 for take
 * picture and 2 for order choose. The show flag passed to the constructor can only make the
 * order-choose section visible; when it is false, that section keeps the visibility set in the
 * layout.
 */
package chat.ccsdk.com.chat.view.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import chat.ccsdk.com.chat.R;

public class SimpleAppsGridView extends LinearLayout implements View.OnClickListener {

    private LinearLayout pictureView,takePictureView,orderChooseView,orderChooseLayout;
    private OnAppClickListener listener;

    public SimpleAppsGridView(Context context,boolean show) {
        this(context, null,show);
    }

    public SimpleAppsGridView(Context context, AttributeSet attrs,boolean show) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This view is the inflation root, so the layout's children are added to it directly.
        mInflater.inflate(R.layout.view_apps, this);
        initViews(show);
    }
    /**
     * While no listener is set, taps are ignored.
     */
    public void setOnclickListener(OnAppClickListener listener){
        this.listener=listener;
    }
    protected void initViews(boolean show){
        pictureView =findViewById(R.id.iv_picture);
         takePictureView =findViewById(R.id.iv_take_picture);
         orderChooseView =findViewById(R.id.iv_order_choose);
         orderChooseLayout=findViewById(R.id.ll_order_choose);
         if(show)orderChooseLayout.setVisibility(View.VISIBLE);
        pictureView.setOnClickListener(this);
        takePictureView.setOnClickListener(this);
        orderChooseView.setOnClickListener(this);
    }



    @Override

    public void onClick(View view) {
     int id = view.getId();
     if(id==R.id.iv_picture){
         if(listener!=null)
         listener.onAppClick(1);
     }else if(id==R.id.iv_take_picture){
         if(listener!=null)
         listener.onAppClick(0);
     }else if(id==R.id.iv_order_choose){
         // The order-choose view reports 2, even when its section has not been made visible here.
         if(listener!=null)
         listener.onAppClick(2);
     }
    }
    public interface  OnAppClickListener{
        void onAppClick(int position);

    }
}
