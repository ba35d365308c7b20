package dorrevel.com.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import dorrevel.com.R;

/**
 * Popup list of ActionItems anchored to a view. A click on an item calls the listener with the
 * item's position and action id, then dismisses the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context m_context;
	private LayoutInflater m_inflater;
	private PopupWindow m_window;
	private View m_rootView;
	private ViewGroup m_tracks;
	private ImageView m_arrowUp;
	private ImageView m_arrowDown;
	private int m_nItemCount = 0;
	private OnActionItemClickListener m_listener;

	public QuickAction(Context context) {
		m_context = context;
		m_inflater = LayoutInflater.from(context);
		m_rootView = m_inflater.inflate(R.layout.popup_vertical, null);
		m_tracks = (ViewGroup) m_rootView.findViewById(R.id.tracks);
		m_arrowUp = (ImageView) m_rootView.findViewById(R.id.arrow_up);
		m_arrowDown = (ImageView) m_rootView.findViewById(R.id.arrow_down);

		m_window = new PopupWindow(context);
		m_window.setContentView(m_rootView);
		m_window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		m_window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		m_window.setTouchable(true);
		// Focusable so the popup gets key events, such as back, which dismiss it.
		m_window.setFocusable(true);
		m_window.setOutsideTouchable(true);
		// The popup's own background comes from the layout; a transparent one here lets
		// outside touches dismiss the window.
		m_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void addActionItem(final ActionItem action) {
		// The position is the item count at the time of adding, so the first item gets 0.
		final int pos = m_nItemCount;
		View container = m_inflater.inflate(R.layout.action_item_vertical, null);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		if (action.getIcon() != null)
			img.setImageDrawable(action.getIcon());
		else
			img.setVisibility(View.GONE);

		if (action.getTitle() != null)
			text.setText(action.getTitle());
		else
			text.setVisibility(View.GONE);

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_listener != null)
					m_listener.onItemClick(QuickAction.this, pos, action.getActionId());
				// The popup is dismissed after the listener returns, whatever the listener did.
				m_window.dismiss();
			}
		});
		container.setFocusable(true);
		container.setClickable(true);

		m_tracks.addView(container);
		m_nItemCount++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		m_listener = listener;
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1],
				location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		DisplayMetrics dm = m_context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// Opens above the anchor when there is more room there, with the arrow pointing down.
		boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
		ImageView showArrow = onTop ? m_arrowDown : m_arrowUp;
		ImageView hideArrow = onTop ? m_arrowUp : m_arrowDown;
		showArrow.setVisibility(View.VISIBLE);
		hideArrow.setVisibility(View.GONE);

		// Measured here because the window has no size yet. Only the chosen arrow is visible at
		// this point, so the height includes just that arrow.
		m_rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int rootWidth = m_rootView.getMeasuredWidth();
		int rootHeight = m_rootView.getMeasuredHeight();

		// The popup is centred on the anchor and then kept on screen. The right edge is checked
		// first and then the left, so a popup wider than the screen starts at 0.
		int xPos = anchorRect.centerX() - rootWidth / 2;
		if (xPos + rootWidth > screenWidth)
			xPos = screenWidth - rootWidth;
		if (xPos < 0)
			xPos = 0;
		// Above the anchor, the popup's bottom edge meets the anchor's top.
		int yPos = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

		// Places the arrow under the anchor's centre.
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		// The popup may have been pushed sideways, so the arrow is placed from the popup's left
		// edge. With anchor centre 100, xPos 0 and arrow width 20, the margin is 90; it is then
		// kept inside the popup.
		int arrowLeft = anchorRect.centerX() - xPos - showArrow.getMeasuredWidth() / 2;
		param.leftMargin = Math.max(0, Math.min(arrowLeft, rootWidth - showArrow.getMeasuredWidth()));
		showArrow.setLayoutParams(param);

		// The animation matches the side the popup opens on.
		m_window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
		m_window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
}
