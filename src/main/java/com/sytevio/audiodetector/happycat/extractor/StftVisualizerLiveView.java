/*
 * Draws a scrolling spectrogram. Each drawSpectrum call maps FFT slices onto pixel rows on a log
 * scale, turns every row into colored horizontal segments, paints them into an offscreen bitmap
 * shifted by a scroll position that wraps at windowWidth, then advances that position and
 * invalidates. onDraw copies the bitmap in one or two pieces so the wrap is hidden, overlays
 * frequency labels and blacks out the area right of the window. onSizeChanged creates the bitmap
 * and sets windowWidth; before it runs, drawSpectrum paints nothing.
 */
package com.sytevio.audiodetector.happycat.extractor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.sytevio.audiodetector.happycat.support.Quality;
import com.sytevio.audiodetector.happycat.support.SpectrogramMath;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;

public final class StftVisualizerLiveView extends View {
   public static final Companion companion = new Companion(null);
   private final int[] colorRainbow;
   /**
    * Draws into offscreenBitmap; both are created in onSizeChanged, and until then drawSpectrum
    * builds segments but skips drawing them.
    */
   private Canvas offscreenCanvas;
   private Bitmap offscreenBitmap;
   /**
    * Grows by spacing/2 on every drawSpectrum call and is not reset here; modulo windowWidth it is
    * the x shift for new columns, and while it is zero onDraw draws nothing.
    */
   private int scrollPosition;
   private Paint paint;
   private Paint backgroundPaint;
   private Path path;
   /**
    * Starts at 900 until onSizeChanged rounds the view width down to a multiple of spacing/2.
    */
   private int windowWidth;
   private final int spacing;
   private List<Pair<Integer, Float>> frequencyLabels = CollectionsKt.emptyList();
   private List<Pair<List<Float>, Integer>> segments;

   public StftVisualizerLiveView(Context context, AttributeSet attrs) {
      // Mask 12 sets bits 4 and 8, so defStyleAttr and defStyleRes become 0 while attrs is kept.
      this(context, attrs, 0, 0, 12, null);
   }

   public StftVisualizerLiveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      this.colorRainbow = SpectrogramUtils.INSTANCE.getGradientColors(context);
      this.segments = new ArrayList<>();
      this.paint = new Paint();
      Paint background = new Paint();
      background.setColor(Color.BLACK);
      this.backgroundPaint = background;
      this.path = new Path();
      this.windowWidth = 900;
      this.spacing = 30;
   }

   // Applies the default arguments selected by the bits of mask.
   public StftVisualizerLiveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
      this(context,
              (mask & 2) != 0 ? null : attrs,
              (mask & 4) != 0 ? 0 : defStyleAttr,
              (mask & 8) != 0 ? 0 : defStyleRes);
   }

   public final void drawSpectrum(List<? extends List<Float>> fftSliceList, float[] magnitudes, int sampleRate, Quality graphicsSetting) {
      this.path.reset();
      this.paint.setStrokeWidth(1.0F);
      // More than 8 values per slice at a quality other than HIGH keeps every second value,
      // halving the segments per row.
      int binCount = fftSliceList.get(0).size();
      int step;
      if (graphicsSetting != Quality.HIGH && binCount > 8) {
         step = 2;
      } else {
         step = 1;
      }

      int columnWidth = this.spacing;
      int extraWidth;
      if (binCount > 8) {
         // Integer division: with spacing 30 this adds 3 when there are more than 8 values (width
         // 33) and 7 otherwise (width 37).
         extraWidth = columnWidth / 10;
      } else {
         extraWidth = columnWidth / 4;
      }

      columnWidth += extraWidth;
      SpectrogramMath math = SpectrogramMath.INSTANCE;
      List<Float> columns = math.decimate(fftSliceList.get(0), step, columnWidth);
      int sliceCount = fftSliceList.size();
      float rate = (float) sampleRate;
      float sliceCountF = (float) sliceCount;
      // With rate 44100 and 441 slices, binWidth is 50; at height 800, scale = 800/log10(22050) ≈
      // 184.2 and offset ≈ 184.2*log10(50) ≈ 313, so rowRatio below is (800-313-1)/799 ≈ 0.608.
      float binWidth = rate / 2.0F / sliceCountF;
      double scale = (double) this.getHeight() / Math.log10((double) (sliceCountF * binWidth));
      double offset = scale * Math.log10((double) binWidth);
      List<Integer> boundaries = math.logBoundaries(sliceCount, scale, binWidth, offset);
      double rowRatio = ((double) this.getHeight() - offset - 1) / (double) (this.getHeight() - 1);
      // Length of magnitudes over the rate, e.g. 88200 values at 44100 give 2.0.
      float samplesPerHz = (float) magnitudes.length / rate;
      List<Float> frequencies = CollectionsKt.listOf(new Float[]{125.0F, 250.0F, 500.0F, 1000.0F, 2000.0F, 4000.0F, 8000.0F, 16000.0F});
      List<Float> zeros = new ArrayList<>(frequencies.size());
      for (int index = 0; index < frequencies.size(); index++) {
         zeros.add(0.0F);
      }

      Iterable<Pair<Float, Float>> points = math.toPlotPoints(zeros, frequencies, samplesPerHz, scale, offset, rowRatio, this.windowWidth, this.getHeight());
      List<Pair<Integer, Float>> labels = new ArrayList<>();
      int labelIndex = 0;
      // Only each point's y is kept, paired with its frequency as an int, so labels follow the
      // order of frequencies.
      for (Pair<Float, Float> point : points) {
         labels.add(new Pair<>((int) frequencies.get(labelIndex).floatValue(), point.getSecond()));
         labelIndex++;
      }

      this.frequencyLabels = labels;
      this.segments = new ArrayList<>();
      int height = this.getHeight();

      // One pass per pixel row: the row times rowRatio, truncated, picks the first boundary not
      // below it.
      for (int row = 0; row < height; row++) {
         // index of the first boundary at or above this row, -1 if none
         int boundaryIndex = -1;
         int position = 0;
         for (Integer boundary : boundaries) {
            if ((int) ((double) row * rowRatio) <= boundary) {
               boundaryIndex = position;
               break;
            }

            position++;
         }

         List<Float> slice;
         // A row matched by the first boundary reads slice 0 directly; later boundaries are
         // resolved by sliceAt from the row and rowRatio.
         if (boundaryIndex < 1) {
            slice = fftSliceList.get(boundaryIndex);
         } else {
            slice = math.sliceAt(boundaries, boundaryIndex, (List<List<Float>>) (List) fftSliceList, row, rowRatio);
         }

         if (step > 1) {
            List<Float> kept = new ArrayList<>();
            int valueIndex = 0;
            for (Float value : slice) {
               if (valueIndex % step == 0) {
                  kept.add(value);
               }

               valueIndex++;
            }

            slice = kept;
         }

         // Row 0 maps to y = height, so rows are laid out bottom to top.
         float y = (float) this.getHeight() - (float) row;
         int columnCount = columns.size();

         for (int column = 0; column < columnCount; column++) {
            // Each column adds one segment: a coordinate list paired with a color from
            // colorRainbow.
            this.segments.add(math.buildColumn(slice, column, this.colorRainbow, columns, y));
         }
      }

      // Each segment is shifted right by scrollPosition modulo windowWidth and drawn as a
      // horizontal line from its first to its third coordinate at its second, so every call paints
      // the next strip of the wrapping bitmap.
      int offsetX = this.scrollPosition % this.windowWidth;
      int segmentIndex = 0;
      for (Pair<List<Float>, Integer> segment : this.segments) {
         if (segmentIndex <= this.segments.size() - 2) {
            List<Float> line = segment.getFirst();
            Canvas canvas = this.offscreenCanvas;
            if (canvas != null) {
               float x = (float) offsetX;
               float startX = line.get(0);
               float startY = line.get(1);
               float endX = line.get(2) + x;
               float endY = line.get(1);
               Paint linePaint = this.paint;
               linePaint.setColor(segment.getSecond());
               canvas.drawLine(startX + x, startY, endX, endY, linePaint);
            }
         }

         segmentIndex++;
      }

      // Advances 15 px with spacing 30; invalidate then schedules onDraw to show the updated
      // bitmap.
      this.scrollPosition += this.spacing / 2;
      this.invalidate();
   }

   public final int[] getColorRainbow() {
      return this.colorRainbow;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      Bitmap bitmap = this.offscreenBitmap;
      if (bitmap != null) {
         int position = this.scrollPosition;
         if (position == 0) {
            return;
         }

         int width = this.windowWidth;
         if (position < width) {
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, this.paint);
         } else {
            // draw the wrapped bitmap in two parts so the newest column is at the right edge
            if (canvas != null) {
               canvas.drawBitmap(bitmap, (float) 0 - position % width, 0.0F, this.paint);
            }

            if (canvas != null) {
               float x = (float) 0 + (width - this.scrollPosition % width);
               canvas.drawBitmap(bitmap, x, 0.0F, this.paint);
            }
         }

         if (this.frequencyLabels.isEmpty()) {
            return;
         }

         Paint textPaint = this.paint;
         textPaint.setColor(Color.WHITE);
         textPaint.setTextSize(20.0F);
         textPaint.setTypeface(Typeface.DEFAULT_BOLD);

         for (Pair<Integer, Float> label : this.frequencyLabels) {
            int frequency = label.getFirst();
            // Values of 1000 and above show whole kilohertz, e.g. 16000 becomes 16k while 500
            // stays 500.
            String text = frequency >= 1000 ? frequency / 1000 + "k" : String.valueOf(frequency);
            if (canvas != null) {
               canvas.drawText(text, 5.0F, label.getSecond(), textPaint);
            }
         }

         if (canvas != null) {
            // Covers the view width right of windowWidth, the strip left by rounding in
            // onSizeChanged.
            canvas.drawRect((float) this.windowWidth, 0.0F, (float) this.getWidth(), (float) this.getHeight(), this.backgroundPaint);
         }
      }
   }

   @Override
   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      int step = this.spacing / 2;
      // E.g. width 1000 with step 15: 1000 % 15 = 10, so wrapOffset returns 990; a width of 1080
      // is already a multiple and stays.
      this.windowWidth = companion.wrapOffset(step, width);
      Bitmap oldBitmap = this.offscreenBitmap;
      if (oldBitmap != null) {
         // The old bitmap is recycled before replacement, and the new bitmap and canvas at the new
         // size start empty, discarding what was drawn so far.
         oldBitmap.recycle();
      }

      Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
      this.offscreenBitmap = bitmap;
      if (bitmap != null) {
         this.offscreenCanvas = new Canvas(bitmap);
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      // Largest value - offset with 0 <= offset <= step that is a multiple of step, or value if none.
      public final int wrapOffset(int step, int value) {
         for (int offset = 0; offset <= step; offset++) {
            if ((value - offset) % step == 0) {
               return value - offset;
            }
         }

         return value;
      }
   }
}
