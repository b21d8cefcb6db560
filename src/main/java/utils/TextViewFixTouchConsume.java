/*
 * Provides a shared LinkMovementMethod that acts only on touches that land on link spans and lets
 * every other touch fall through to the TextView's parent.
 */
package utils;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewFixTouchConsume {

    /**
     * Clicks the link span under a touch and consumes only touches that land on a link, so the
     * rest of the text does not take the parent's scrolling and clicks.
     */
    public static class ConsumeLinkMovementMethod extends LinkMovementMethod {

        private static ConsumeLinkMovementMethod instance;

        public static ConsumeLinkMovementMethod getInstance() {
            if (instance == null) {
                instance = new ConsumeLinkMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            // Moves and cancels are never consumed, so a drag that starts on the text can still
            // scroll the parent.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                return false;
            }
            // Touch coordinates become layout coordinates: a touch at x 50 with 10 px left padding
            // and no scroll lands at 40.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = widget.getLayout().getLineForVertical(y);
            int offset = widget.getLayout().getOffsetForHorizontal(line, x);
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            // No link under the touch: drop any highlight left by an earlier press and return
            // false so the parent handles it.
            if (links.length == 0) {
                Selection.removeSelection(buffer);
                return false;
            }
            // Down only highlights the link's range; the click fires on up, and both are consumed.
            if (action == MotionEvent.ACTION_UP) {
                links[0].onClick(widget);
            } else {
                Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
            }
            return true;
        }
    }
}
