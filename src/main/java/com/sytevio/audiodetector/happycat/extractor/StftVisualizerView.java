/*
 * Renders a whole spectrogram as a still image. drawSpectrum maps FFT slices onto pixel rows on a
 * log scale, turns each row into colored horizontal segments, paints them into a new bitmap sized
 * to the view and invalidates. onDraw then draws that bitmap, the frequency labels on the left and
 * magnitude markers along the bottom. drawSpectrum does nothing while the view has zero width or
 * height, so it needs a laid-out view; markers, frequencyLabels and segments are replaced on each
 * call and read by onDraw.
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

public final class StftVisualizerView extends View {
   private final int[] colorRainbow;
   private final int[] colorFireRainbow;
   private Paint paint;
   private Path path;
   private Bitmap bitmap;
   private List<Pair<Float, Float>> markers;
   private List<Pair<Integer, Float>> frequencyLabels;
   private List<Pair<List<Float>, Integer>> segments;

   public StftVisualizerView(Context context, AttributeSet attrs) {
      // Mask 12 sets bits 4 and 8, so defStyleAttr and defStyleRes become 0 while attrs is kept.
      this(context, attrs, 0, 0, 12, null);
   }

   public StftVisualizerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      this.colorFireRainbow = new int[]{-1, -256, -65536, -8781824, -16383878, -15791035, -14935267, -16777216};
      this.colorRainbow = SpectrogramUtils.INSTANCE.getGradientColors(context);
      this.markers = CollectionsKt.emptyList();
      this.frequencyLabels = CollectionsKt.emptyList();
      this.segments = new ArrayList<>();
      this.paint = new Paint();
      this.path = new Path();
   }

   // Applies the default arguments selected by the bits of mask.
   public StftVisualizerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
      this(context,
              (mask & 2) != 0 ? null : attrs,
              (mask & 4) != 0 ? 0 : defStyleAttr,
              (mask & 8) != 0 ? 0 : defStyleRes);
   }

   public final void drawSpectrum(List<List<Float>> fftSliceList, float[] magnitudes, int sampleRate, Quality graphicsSetting) {
      if (this.getWidth() > 0 && this.getHeight() > 0) {
         this.path.reset();
         this.paint.setStrokeWidth(1.0F);
         int step;
         // Step is 1 for HIGH quality, else 4 for more than 200000 magnitudes and 2 otherwise,
         // e.g. 300000 samples at normal quality keep every fourth value.
         if (graphicsSetting == Quality.HIGH) {
            step = 1;
         } else if (magnitudes.length > 200000) {
            step = 4;
         } else {
            step = 2;
         }

         SpectrogramMath math = SpectrogramMath.INSTANCE;
         // Columns span the whole view width rather than a fixed column width.
         List<Float> columns = math.decimate(fftSliceList.get(0), step, this.getWidth());
         // Computed from the raw magnitudes against the same columns; onDraw writes each marker's
         // first value as text at its second value as x.
         this.markers = math.magnitudeMarkers(magnitudes, sampleRate, columns);
         int sliceCount = fftSliceList.size();
         float rate = (float) sampleRate;
         float sliceCountF = (float) sliceCount;
         // binWidth is half the rate over the slice count, e.g. 44100 and 441 give 50; scale maps
         // log10 of rate/2 onto the view height, and offset is where binWidth lands on that scale,
         // which rowRatio subtracts from the rows.
         float binWidth = rate / 2.0F / sliceCountF;
         double scale = (double) this.getHeight() / Math.log10((double) (sliceCountF * binWidth));
         double offset = scale * Math.log10((double) binWidth);
         List<Integer> boundaries = math.logBoundaries(sliceCount, scale, binWidth, offset);
         double rowRatio = ((double) this.getHeight() - offset - 1) / (double) (this.getHeight() - 1);
         float samplesPerHz = (float) magnitudes.length / rate;
         List<Float> frequencies = CollectionsKt.listOf(new Float[]{125.0F, 250.0F, 500.0F, 1000.0F, 2000.0F, 4000.0F, 8000.0F, 16000.0F});
         List<Float> zeros = new ArrayList<>(frequencies.size());
         for (int index = 0; index < frequencies.size(); index++) {
            zeros.add(0.0F);
         }

         // Points for the eight fixed frequencies; only each y is kept as that label's position.
         Iterable<Pair<Float, Float>> points = math.toPlotPoints(zeros, frequencies, samplesPerHz, scale, offset, rowRatio, this.getWidth(), this.getHeight());
         List<Pair<Integer, Float>> labels = new ArrayList<>();
         int labelIndex = 0;
         for (Pair<Float, Float> point : points) {
            Integer frequency = (int) frequencies.get(labelIndex).floatValue();
            Float y = point.getSecond();
            labels.add(new Pair<>(frequency, y));
            labelIndex++;
         }

         this.frequencyLabels = labels;
         this.segments = new ArrayList<>();
         int height = this.getHeight();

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
               slice = math.sliceAt(boundaries, boundaryIndex, fftSliceList, row, rowRatio);
            }

            if (step > 1) {
               List<Float> kept = new ArrayList<>();
               int valueIndex = 0;
               for (Float value : slice) {
                  // Keeps indices 0, step, 2*step and so on; with step 4 a 100-value slice shrinks
                  // to 25.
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
               this.segments.add(math.buildVisualizerColumn(this, slice, column, this.colorRainbow, columns, y));
            }
         }

         // A new bitmap is allocated on every call, so earlier output is replaced rather than
         // drawn over.
         this.bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(this.bitmap);
         int segmentIndex = 0;
         for (Pair<List<Float>, Integer> segment : this.segments) {
            if (segmentIndex <= this.segments.size() - 2) {
               List<Float> line = segment.getFirst();
               float startX = line.get(0);
               float startY = line.get(1);
               float endX = line.get(2);
               float endY = line.get(1);
               Paint linePaint = this.paint;
               linePaint.setColor(segment.getSecond());
               // A horizontal line from the first to the third coordinate at the second, in the
               // segment's paired color.
               canvas.drawLine(startX, startY, endX, endY, linePaint);
            }

            segmentIndex++;
         }

         this.invalidate();
      }
   }

   public final int[] getColorFireRainbow() {
      return this.colorFireRainbow;
   }

   public final int[] getColorRainbow() {
      return this.colorRainbow;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      Bitmap current = this.bitmap;
      // The bitmap stays null until a drawSpectrum call on a sized view, and labels are empty
      // until then, so nothing is drawn.
      if (current != null && canvas != null) {
         canvas.drawBitmap(current, 0.0F, 0.0F, this.paint);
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
         // Values of 1000 and above show whole kilohertz, e.g. 2000 becomes 2k.
         String text = frequency >= 1000 ? frequency / 1000 + "k" : String.valueOf(frequency);
         if (canvas != null) {
            canvas.drawText(text, 5.0F, label.getSecond(), textPaint);
         }
      }

      int markerIndex = 0;
      for (Pair<Float, Float> marker : this.markers) {
         // The first marker is not drawn; the rest are placed 10 px left of their x and 10 px
         // above the bottom, and a fixed 0.0 is written at x = 5 on the same baseline.
         if (markerIndex != 0 && canvas != null) {
            canvas.drawText(String.valueOf(marker.getFirst()), marker.getSecond() - 10.0F, (float) this.getHeight() - 10.0F, textPaint);
         }

         markerIndex++;
      }

      if (canvas != null) {
         canvas.drawText("0.0", 5.0F, (float) this.getHeight() - 10.0F, textPaint);
      }
   }
}
