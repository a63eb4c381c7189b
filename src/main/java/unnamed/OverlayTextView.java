/*
 * Draws configured overlay text over a tinted background, moving it continuously, bouncing it
 * between edges or holding it still. updateLayout builds a StaticLayout and measures the content
 * width and height, left offset, repeat count and stride. onDraw reads these to place the copies.
 * The offset is computed from the synced clock minus the playlist epoch, so it depends only on the
 * time and not on how many frames have been drawn. onSizeChanged triggers the first build. Text
 * with placeholders is rebuilt from onDraw at most once per second. stopScrolling cancels the
 * frame callback and the relayout task, and runs on detach.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Choreographer;
import android.view.View;

import com.draravik.signage.MainActivity;
import com.draravik.signage.OverlayConfig;
import com.draravik.signage.OverlayDirection;
import com.draravik.signage.OverlayLoopMode;
import com.draravik.signage.TextRun;

import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.EmptyList;
import kotlin.text.StringsKt;

public final class OverlayTextView extends View {
   public final MainActivity activity;
   public final OverlayConfig config;
   /**
    * Flag 1 is Paint.ANTI_ALIAS_FLAG, so both paints draw anti-aliased.
    */
   public final Paint backgroundPaint = new Paint(1);
   public final TextPaint textPaint = new TextPaint(1);
   /**
    * Null until the first updateLayout; onDraw draws nothing while it is null.
    */
   public StaticLayout layout;
   /**
    * Widest extent of the drawn text in pixels. For side-by-side repeats it is the whole row
    * including spacing; otherwise it is the widest line of the layout.
    */
   public float contentWidth;
   public float contentHeight;
   /**
    * Number of copies drawRepeats places along x; above 1 only for side-by-side repeats.
    */
   public int repeatCount = 1;
   public float repeatStride;
   /**
    * Smallest line left in the layout. Center or right alignment inside the very wide layout
    * pushes lines far right, and subtracting this brings the leftmost line back to the requested
    * x.
    */
   public float leftOffset;
   /**
    * True when any run contains a formatter token or a time or date placeholder; it enables the
    * periodic re-layout, not motion.
    */
   public final boolean scrolling;
   public final OverlayFrameCallback frameCallback;
   public final ActionRunnable relayoutTask;
   public boolean animating;
   /**
    * Wall-clock time of the last dynamic rebuild, used by the one-second throttle.
    */
   public long lastUpdateMillis;

   public OverlayTextView(MainActivity activity, MainActivity context, OverlayConfig config) {
      super(context);
      this.activity = activity;
      this.config = config;
      // Null runs are treated as empty, so both the token search and the first-run lookup find
      // nothing.
      List emptyRuns = EmptyList.INSTANCE;
      List<TextRun> runs = config.getRuns();
      if (runs == null) {
         runs = emptyRuns;
      }

      // Text holding a formatter token or a time/date placeholder has to be laid out again periodically.
      boolean hasDynamicText = false;
      search:
      for (TextRun run : runs) {
         Set tokens = activity.getOverlayTokenFormatters().keySet();
         for (Object token : tokens) {
            // Matching is case-sensitive, and each formatter map key is compared as a string.
            if (StringsKt.contains(run.getText(), (String) token, false)) {
               hasDynamicText = true;
               // The labelled break leaves both loops at the first match.
               break search;
            }
         }

         if (StringsKt.contains(run.getText(), "{{TIME}}", false)
               || StringsKt.contains(run.getText(), "{{DATE}}", false)
               || StringsKt.contains(run.getText(), "{{DATETIME}}", false)) {
            hasDynamicText = true;
            break;
         }
      }

      this.scrolling = hasDynamicText;
      this.relayoutTask = new ActionRunnable(9, this, this.activity);
      this.frameCallback = new OverlayFrameCallback(this);
      List<TextRun> configRuns = this.config.getRuns();
      List<TextRun> firstRuns = configRuns != null ? configRuns : emptyRuns;
      // Only the first run sets the paint's text size; 24 sp is used when there are no runs.
      TextRun firstRun = firstRuns.isEmpty() ? null : firstRuns.get(0);
      int bgColor = this.activity.safeParseColor(this.config.getBgColor(), Color.BLACK);
      // Opacity is clamped to 0–1 and truncated to 0–255, replacing the parsed color's own alpha;
      // 0.5 gives 127.
      int bgAlpha = (int)(Math.max(0.0, Math.min(1.0, this.config.getBgOpacity())) * 255);
      this.backgroundPaint.setColor(Color.argb(bgAlpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));
      // For example, 24 sp at a scaledDensity of 2 gives 48 px.
      this.textPaint.setTextSize((firstRun != null ? firstRun.getFontSizeSp() : 24.0F) * this.getResources().getDisplayMetrics().scaledDensity);
      // 2 is View.LAYER_TYPE_HARDWARE, so the view renders into a hardware layer.
      this.setLayerType(2, (Paint)null);
   }

   /**
    * Lays out all of the text at the given width with no extra line spacing and no font padding,
    * so getHeight covers only the lines themselves.
    */
   public static final StaticLayout buildLayout(OverlayTextView view, int layoutWidthPx, Layout.Alignment alignment, SpannableStringBuilder text) {
      StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), view.textPaint, layoutWidthPx).setAlignment(alignment)
            .setLineSpacing(0.0F, 1.0F).setIncludePad(false).build();
      return layout;
   }

   /**
    * Draws the repeats at the given position and again one step further along the chosen axis; a
    * negative step puts the second set before the first.
    */
   public final void drawTiled(Canvas canvas, StaticLayout layout, float offsetX, float offsetY, boolean vertical, float step) {
      this.drawRepeats(canvas, layout, offsetX, offsetY);
      if (vertical) {
         this.drawRepeats(canvas, layout, offsetX, offsetY + step);
      } else {
         this.drawRepeats(canvas, layout, offsetX + step, offsetY);
      }

   }

   /**
    * Copies sit repeatStride apart on one row at y. Save and restore stop each translation from
    * adding onto the next.
    */
   public final void drawRepeats(Canvas canvas, StaticLayout layout, float startX, float y) {
      int count = this.repeatCount;

      for(int i = 0; i < count; ++i) {
         canvas.save();
         canvas.translate(startX + i * this.repeatStride - this.leftOffset, y);
         layout.draw(canvas);
         canvas.restore();
      }

   }

   /**
    * Rebuilds the layout and every measurement onDraw relies on. The first call always builds;
    * later calls rebuild only dynamic text, and only once a second has passed.
    */
   public final void updateLayout() {
      if (this.layout != null) {
         // Text with dynamic placeholders is rebuilt at most once per second.
         if (!this.scrolling) {
            return;
         }

         long now = System.currentTimeMillis();
         if (now - this.lastUpdateMillis < 1000L) {
            return;
         }

         this.lastUpdateMillis = now;
      }

      OverlayConfig config = this.config;
      // A repeat count of 0 or below is treated as 1.
      int repeat = Math.max(1, config.getRepeatCount());
      int wrapWidth;
      if (config.getLetterByLetter()) {
         // A layout narrower than two letters puts each letter on its own line.
         wrapWidth = (int)(this.textPaint.getTextSize() * 1.5F);
         if (wrapWidth < 1) {
            wrapWidth = 1;
         }
      } else {
         // Lines then break only at newlines, unless a line is wider than 65536 px.
         wrapWidth = 65536;
      }

      String textAlign = config.getTextAlign();
      String align;
      if (textAlign != null) {
         // Lowercasing with Locale.ROOT makes the match case-insensitive; null and unknown values
         // fall through to ALIGN_NORMAL.
         align = textAlign.toLowerCase(Locale.ROOT);
      } else {
         align = null;
      }

      Layout.Alignment alignment;
      if ("center".equals(align)) {
         alignment = Layout.Alignment.ALIGN_CENTER;
      } else if ("right".equals(align)) {
         // ALIGN_OPPOSITE puts lines at the right edge for left-to-right text.
         alignment = Layout.Alignment.ALIGN_OPPOSITE;
      } else {
         alignment = Layout.Alignment.ALIGN_NORMAL;
      }

      // Letter-by-letter text never repeats side by side; its repeats are stacked by the path
      // below.
      if (!config.getLetterByLetter() && repeat > 1) {
         // Side-by-side repeats are drawn from a single copy of the text.
         StaticLayout singleLayout = buildLayout(this, wrapWidth, alignment, this.activity.buildStyledText(config));
         this.layout = singleLayout;
         int widthLines = singleLayout.getLineCount();
         if (widthLines <= 0) {
            // Thrown if the layout reports no lines, as a maximum taken over nothing would be.
            throw new NoSuchElementException();
         }

         float singleMaxLineWidth = singleLayout.getLineWidth(0);
         for(int i = 1; i < widthLines; ++i) {
            singleMaxLineWidth = Math.max(singleMaxLineWidth, singleLayout.getLineWidth(i));
         }

         float strideDp = (float)config.getRepeatSpacingDp() * this.getResources().getDisplayMetrics().density;
         // Negative spacing is clamped to 0.
         float spacingPx = !(strideDp < 0.0F) ? strideDp : 0.0F;
         this.contentHeight = (float)singleLayout.getHeight();
         int leftLines = singleLayout.getLineCount();
         if (leftLines <= 0) {
            throw new NoSuchElementException();
         }

         float singleMinLineLeft = singleLayout.getLineLeft(0);
         for(int i = 1; i < leftLines; ++i) {
            singleMinLineLeft = Math.min(singleMinLineLeft, singleLayout.getLineLeft(i));
         }

         this.leftOffset = singleMinLineLeft;
         this.repeatCount = repeat;
         // For example, 3 repeats with a widest line of 200 px and 16 dp spacing at density 2 (32
         // px) give a stride of 232 and a content width of 3 × 200 + 2 × 32 = 664.
         this.repeatStride = singleMaxLineWidth + spacingPx;
         this.contentWidth = (float)(repeat - 1) * spacingPx + (float)repeat * singleMaxLineWidth;
         return;
      }

      SpannableStringBuilder text;
      if (repeat > 1) {
         // Stacked repeats are copies of the text separated by blank lines.
         float strideDp = (float)config.getRepeatSpacingDp() * this.getResources().getDisplayMetrics().density;
         float spacingPx = 0.0F;
         if (!(strideDp < 0.0F)) {
            spacingPx = strideDp;
         }

         float fontSpacing = this.textPaint.getFontSpacing();
         // The number of blank lines between copies is spacing divided by line height, at least 1. If
         // font spacing is 0, 1.2 × text size is used as the line height. For example, 100 px / 48
         // px gives 2 blank lines: 3 newlines, the first of which ends the copy's last line.
         int blankLines = (int)(spacingPx / (fontSpacing > 0.0F ? fontSpacing : this.textPaint.getTextSize() * 1.2F));
         if (blankLines < 1) {
            blankLines = 1;
         }

         String spacingLines = StringsKt.repeat("\n", blankLines + 1);
         SpannableStringBuilder combined = new SpannableStringBuilder();

         for(int i = 0; i < repeat; ++i) {
            combined.append(this.activity.buildStyledText(config));
            if (i < repeat - 1) {
               combined.append((CharSequence)spacingLines);
            }
         }

         text = combined;
      } else {
         text = this.activity.buildStyledText(config);
      }

      StaticLayout layout = buildLayout(this, wrapWidth, alignment, text);
      this.layout = layout;
      int widthLines = layout.getLineCount();
      if (widthLines <= 0) {
         throw new NoSuchElementException();
      }

      float contentWidthF = layout.getLineWidth(0);
      for(int i = 1; i < widthLines; ++i) {
         contentWidthF = Math.max(contentWidthF, layout.getLineWidth(i));
      }

      this.contentWidth = contentWidthF;
      this.contentHeight = (float)layout.getHeight();
      int leftLines = layout.getLineCount();
      if (leftLines <= 0) {
         throw new NoSuchElementException();
      }

      float minLineLeft = layout.getLineLeft(0);
      for(int i = 1; i < leftLines; ++i) {
         minLineLeft = Math.min(minLineLeft, layout.getLineLeft(i));
      }

      this.leftOffset = minLineLeft;
      // Stacked or single text is one layout drawn once; the stride equals the content width.
      this.repeatCount = 1;
      this.repeatStride = this.contentWidth;
   }

   /**
    * Clears the animating flag and removes the frame callback and the relayout task from their
    * queues.
    */
   public final void stopScrolling() {
      this.animating = false;
      Choreographer.getInstance().removeFrameCallback(this.frameCallback);
      this.activity.mainHandler.removeCallbacks(this.relayoutTask);
   }

   @Override
   public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Stops the callbacks so they do not keep firing for a view that is off screen.
      this.stopScrolling();
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // A zero width or height is skipped; the first positive size triggers the initial build.
      if (w > 0 && h > 0) {
         this.updateLayout();
      }

   }

   @Override
   public final void onDraw(Canvas canvas) {
      if (this.scrolling) {
         // Called every frame, but updateLayout limits the rebuild to once per second.
         this.updateLayout();
      }

      StaticLayout layout = this.layout;
      if (layout != null) {
         float width = (float)this.getWidth();
         float height = (float)this.getHeight();
         // Nothing is drawn, not even the background, when the view has no area or the content has
         // no width.
         if (!(width <= 0.0F) && !(height <= 0.0F) && !(this.contentWidth <= 0.0F)) {
            canvas.drawRect(0.0F, 0.0F, width, height, this.backgroundPaint);
            canvas.save();
            // The clip keeps copies that have moved past an edge inside the view.
            canvas.clipRect(0.0F, 0.0F, width, height);
            OverlayConfig config = this.config;
            // The dp-per-second speed is converted to px per second using the display density.
            float speedPxPerSec = (float)config.getSpeedDpPerSec() * this.getResources().getDisplayMetrics().density;
            long now = System.currentTimeMillis();
            MainActivity activity = this.activity;
            // Distance travelled since the playlist epoch, measured on the synced clock.
            // A double keeps it to the pixel days after the epoch, where a float loses whole pixels.
            double traveled = (activity.getSyncedTime(now) - activity.playlistEpoch) / 1000.0 * speedPxPerSec;
            OverlayLoopMode loopMode = config.getLoopMode();
            switch (loopMode) {
               case CONTINUOUS: {
                  OverlayDirection direction = config.getDirection();
                  switch (direction) {
                     case RIGHT_TO_LEFT: {
                        float totalLength = this.contentWidth + width;
                        // Adding totalLength before the second modulo keeps the phase in [0,
                        // totalLength) even when the synced time is before the epoch. For example,
                        // with a width of 1000, content of 500 and 2000 px travelled, 2000 % 1500
                        // = 500 gives firstX = 500. The text enters at the right edge and leaves
                        // past the left edge.
                        float firstX = width - (float)((traveled % totalLength + totalLength) % totalLength);
                        this.drawTiled(canvas, layout, firstX, (height - this.contentHeight) / 2.0F, false, totalLength);
                        break;
                     }
                     case LEFT_TO_RIGHT: {
                        float contentWidth = this.contentWidth;
                        float totalLength = width + contentWidth;
                        // The same phase, mirrored: firstX runs from -contentWidth up to the
                        // width, so the text enters from the left.
                        float firstX = (float)((traveled % totalLength + totalLength) % totalLength) + -contentWidth;
                        this.drawTiled(canvas, layout, firstX, (height - this.contentHeight) / 2.0F, false, -totalLength);
                        break;
                     }
                     case BOTTOM_TO_TOP: {
                        float totalLength = this.contentHeight + height;
                        // Vertical form of the right-to-left case: startY falls from the height
                        // until the text is above the top.
                        float startY = height - (float)((traveled % totalLength + totalLength) % totalLength);
                        this.drawTiled(canvas, layout, (width - this.contentWidth) / 2.0F, startY, true, totalLength);
                        break;
                     }
                     case TOP_TO_BOTTOM: {
                        float contentHeight = this.contentHeight;
                        float totalLength = height + contentHeight;
                        // The text starts just above the top and moves down until it has passed
                        // the bottom.
                        float startY = -contentHeight + (float)((traveled % totalLength + totalLength) % totalLength);
                        this.drawTiled(canvas, layout, (width - this.contentWidth) / 2.0F, startY, true, -totalLength);
                        break;
                     }
                     default:
                        throw new NoWhenBranchMatchedException();
                  }
                  break;
               }
               case BOUNCE: {
                  OverlayDirection direction = config.getDirection();
                  switch (direction) {
                     case RIGHT_TO_LEFT:
                     case LEFT_TO_RIGHT: {
                        // The travel range is the free space beside the content, or 0 when the
                        // content is at least as wide as the view.
                        float range = Math.max(width - this.contentWidth, 0.0F);
                        // The floor of 1 avoids a modulo by zero; content that fills the view then
                        // stays within a pixel of its start.
                        float period = Math.max(range * 2.0F, 1.0F);
                        float phase = (float)((traveled % period + period) % period);
                        // Triangle wave: out across the range and back. For example, with a range
                        // of 600 and a period of 1200, 900 px travelled gives an offset of 1200 −
                        // 900 = 300.
                        float offsetX = phase <= range ? phase : period - phase;
                        // Right-to-left bouncing starts flush with the right edge; with the
                        // example above, startX = 1000 − 400 − 300 = 300.
                        float startX = config.getDirection() == OverlayDirection.RIGHT_TO_LEFT
                           ? width - this.contentWidth - offsetX
                           : offsetX;
                        float startY = (height - this.contentHeight) / 2.0F;
                        this.drawRepeats(canvas, layout, startX, startY);
                        break;
                     }
                     case BOTTOM_TO_TOP:
                     case TOP_TO_BOTTOM: {
                        // Same triangle wave over the free vertical space, with the text centred
                        // horizontally.
                        float range = Math.max(height - this.contentHeight, 0.0F);
                        float period = Math.max(range * 2.0F, 1.0F);
                        float phase = (float)((traveled % period + period) % period);
                        float offsetY = phase <= range ? phase : period - phase;
                        float startY = config.getDirection() == OverlayDirection.BOTTOM_TO_TOP
                           ? height - this.contentHeight - offsetY
                           : offsetY;
                        float startX = (width - this.contentWidth) / 2.0F;
                        this.drawRepeats(canvas, layout, startX, startY);
                        break;
                     }
                     default:
                        throw new NoWhenBranchMatchedException();
                  }
                  break;
               }
               case STATIC: {
                  String textAlign = config.getTextAlign();
                  String align;
                  if (textAlign != null) {
                     align = textAlign.toLowerCase(Locale.ROOT);
                  } else {
                     align = null;
                  }

                  // Left alignment and unknown values start at x = 0.
                  float startX = 0.0F;
                  if ("center".equals(align)) {
                     startX = (width - this.contentWidth) / 2.0F;
                  } else if ("right".equals(align)) {
                     startX = width - this.contentWidth;
                  }

                  // Static text is centred vertically, whatever the horizontal alignment.
                  this.drawRepeats(canvas, layout, startX, (height - this.contentHeight) / 2.0F);
                  break;
               }
               default:
                  throw new NoWhenBranchMatchedException();
            }

            canvas.restore();
         }
      }

   }
}
