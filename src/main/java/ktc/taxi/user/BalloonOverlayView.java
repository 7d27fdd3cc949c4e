/*
 * Shows a map balloon: a frame that holds a LinearLayout filled from the balloon_overlay layout,
 * with a title, a snippet and a close image. Tapping the close image hides the inner layout.
 * setData shows it again and fills in the item's text.
 */
package ktc.taxi.user;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView extends FrameLayout {

	private LinearLayout layout;
    private TextView snippet;
	private TextView title;

	public BalloonOverlayView(Context context, int padding) {
		super(context);

		// The left and right padding is fixed at 10 pixels, and the caller's padding sits under
		// the balloon.
		setPadding(10, 0, 10, padding);

		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because a root is passed, the inflated views are attached to layout and v is layout
		// itself, so the lookups below search inside it.
		View v = inflater.inflate(R.layout.balloon_overlay, layout);
        title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

		ImageView closeImgView = (ImageView)v.findViewById(R.id.close_img_button);
		closeImgView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the inner layout goes GONE; the frame stays attached, and the next setData
				// call makes the balloon visible again.
				layout.setVisibility(GONE);
			}
		});

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

    public void setData(OverlayItem item) {
		// The balloon is shown again here, so a balloon closed earlier reappears for the next
		// item.
		layout.setVisibility(VISIBLE);
		
		// A null title or snippet hides that row instead of keeping the previous item's text.
		if (item.getTitle() != null) {
            title.setVisibility(VISIBLE);
            title.setText(item.getTitle());
        }else {
            title.setVisibility(GONE);
        }
		
		if (item.getSnippet() != null) {
            snippet.setVisibility(VISIBLE);
            snippet.setText(item.getSnippet());
        }else {
            snippet.setVisibility(GONE);
        }
		
	}
}
