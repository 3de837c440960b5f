/*
 * Draws a heat map by painting points as soft black radial blobs whose alpha adds up in an
 * off-screen ARGB bitmap, recolouring every pixel from the rainbow table by its alpha, and having
 * onDraw copy that bitmap to the screen. init must run once the view has a size, because it sets
 * the blob radius and opacity and creates the bitmap and the canvas that draws into it; onDraw
 * calls it lazily with a multiplier of 1. addPoint and addPoints scale coordinates given on a 0 to
 * 1000 range to pixels and pass them to addRawPoints, which draws, recolours and invalidates.
 */
package com.tallelin.smartcoach.fragments.live.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

public class HeatView extends View
{
  /**
   * Outer radius in pixels of each blob; it stays 0 until init runs on a view with a size, and
   * addRawPoints draws nothing while it is 0.
   */
  private float radius;
  /**
   * Peak alpha at a blob's centre, scaled by screen density; overlapping blobs add to it.
   */
  private int alpha;

  /**
   * Holds every point drawn so far; null until init succeeds, and replaced each time init runs
   * again, which drops earlier points.
   */
  private Bitmap backbuffer;
  /**
   * Bound to backbuffer, so drawing on it changes the bitmap that onDraw shows.
   */
  private Canvas myCanvas;

  private Paint antiAlias;

  public HeatView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public HeatView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public HeatView(Context context)
  {
    super(context);
  }

  /**
   * Needs a laid-out view, because before layout getWidth and getHeight return 0 and
   * Bitmap.createBitmap rejects a zero size; in that case nothing is set up. With multiplier 2 the
   * radius is 50 px, and at a density of 2 the centre alpha is 80.
   */
  public void init(int multiplier)
  {
    if((getWidth() != 0) && (getHeight() != 0)){
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    this.radius = 25 * multiplier;
    this.alpha = (int)(40 * metrics.density);

    this.antiAlias = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.backbuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    this.myCanvas = new Canvas(this.backbuffer);

    Paint clearPaint = new Paint();
    clearPaint.setStyle(Paint.Style.FILL);
    clearPaint.setColor(Color.TRANSPARENT);

    this.myCanvas.drawRect(0,0,getWidth(),getHeight(),clearPaint);
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Lazy setup for views that were never initialised explicitly. If the view still has no size,
    // backbuffer stays null and there is nothing to draw yet.
    if (this.backbuffer == null){
      init(1);
    }
    if (this.backbuffer != null){
      canvas.drawBitmap(this.backbuffer, 0, 0, this.antiAlias);
    }
  }

  // inputs a 2D array of (x, y) float items as points for the heatmap
  public void addRawPoints(float[][] pts)
  {
    // A zero radius means init has not completed and myCanvas may still be null, so the points are
    // dropped and not kept for later.
    if(this.radius != 0) {
      Paint gradientPaint = new Paint();
      for (int i = 0; i < pts.length; i++) {
        float x = pts[i][0], y = pts[i][1];
        // The gradient fades from the centre alpha to transparent at three quarters of the radius,
        // and CLAMP keeps it transparent beyond that, so with radius 50 only the inner 37.5 px are
        // tinted. Default blending lays each blob's alpha on top of what is already there.
        RadialGradient radialGradient = new RadialGradient(x, y, this.radius * .75f, Color.argb(this.alpha, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP);
        gradientPaint.setShader(radialGradient);
        this.myCanvas.drawCircle(x, y, this.radius, gradientPaint);
      }
      // Recolours after every batch; colorize reads only alpha, so colour left by earlier passes
      // does not change the result.
      colorize();
      // Schedules onDraw so the updated bitmap reaches the screen.
      invalidate();
    }
  }

  public void addPoint(Point newPoint)
  {
      // Input is on a 0 to 1000 scale: x 500 on an 800 px wide view gives 500 * 800 / 1000f = 400.
      // The product is computed in int before the float division.
      float xreal = newPoint.x * getWidth() / 1000f;
      float yreal = newPoint.y * getHeight() / 1000f;
      float[][] pts = new float[1][2];
      pts[0][0] = xreal;
      pts[0][1] = yreal;
      addRawPoints(pts);
  }

  public void addPoints(ArrayList<Point> newPoints)
  {
      int i = 0;
      // One row per point, in list order; all points are drawn in one addRawPoints call, so
      // colorize runs once for the whole batch.
      float[][] pts = new float[newPoints.size()][2];
      for(Point point : newPoints) {
        float xreal = point.x * getWidth() / 1000f;
        float yreal = point.y * getHeight() / 1000f;
        pts[i][0] = xreal;
        pts[i][1] = yreal;
        i++;
      }
      addRawPoints(pts);
  }

  /**
   * Rewrites each pixel's RGB from rainbow at index alpha * 2 and keeps the pixel's alpha, so
   * alpha 255 reads entry 510 and a fully transparent pixel stays transparent. Each call copies
   * the whole bitmap out and back; a 1080 by 1920 view needs an array of 2,073,600 ints.
   */
  private void colorize()
  {
    int width = this.backbuffer.getWidth();
    int height = this.backbuffer.getHeight();
    int[] pixels = new int[width * height];

    this.backbuffer.getPixels(pixels, 0, width, 0, 0, width, height);

    for (int i = 0; i < pixels.length; i++)
    {
      // This local is the pixel's own alpha, not the alpha field.
      int alpha = Color.alpha(pixels[i]);

      int gradColor = rainbow[alpha*2];

      int newColor = Color.argb(alpha, Color.red(gradColor), Color.green(gradColor), Color.blue(gradColor));

      pixels[i] = newColor;
    }
    this.backbuffer.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  /**
   * Indexed by colorize with twice a pixel's alpha, so only even indices from 0 to 510 are read,
   * and only the RGB part of an entry is used.
   */
  public static int rainbow[] = new int[] {-13224899, -13290691, -13421763, -13487555, -13553091, -13618882, -13619138,
          -13684929, -13750721, -13816512, -13882304, -13948095, -14013887, -14079679, -14145470, -14211261,
          -14342845, -14408637, -14474429, -14540220, -14671804, -14737595, -14869179, -14934971, -15066555,
          -15132347, -15198139, -15263930, -15395513, -15461304, -15527096, -15592887, -15724471, -15790262,
          -15856053, -15921844, -15987636, -16053427, -16119219, -16185011, -16250803, -16316595, -16316594,
          -16382385, -16382383, -16448174, -16513708, -16513706, -16513704, -16579494, -16645028, -16645027,
          -16645025, -16710559, -16710557, -16710298, -16710296, -16710037, -16709778, -16775055, -16775053,
          -16774795, -16774537, -16774022, -16773507, -16773248, -16772734, -16772476, -16771961, -16771446,
          -16770932, -16770417, -16769903, -16769132, -16768618, -16767848, -16767333, -16766562, -16765792,
          -16765021, -16764251, -16763480, -16762966, -16762196, -16761170, -16760143, -16759117, -16758346,
          -16757576, -16756550, -16755524, -16754754, -16753728, -16752959, -16751933, -16751163, -16750137,
          -16749368, -16748854, -16748085, -16747571, -16746802, -16746289, -16745263, -16744237, -16743210,
          -16742184, -16740901, -16739875, -16738848, -16737822, -16736796, -16735770, -16734487, -16733461,
          -16732435, -16731409, -16730384, -16729358, -16728588, -16727562, -16726793, -16725768, -16724999,
          -16724229, -16723460, -16722690, -16721921, -16721409, -16720641, -16720129, -16719361, -16718849,
          -16718337, -16717825, -16717569, -16717313, -16717058, -16717059, -16717060, -16717061, -16717062,
          -16717064, -16717065, -16717067, -16717068, -16717070, -16717071, -16717073, -16717075, -16717077,
          -16717078, -16717080, -16717083, -16717086, -16717089, -16717091, -16717094, -16717096, -16717099,
          -16717102, -16717361, -16717620, -16717879, -16718394, -16718653, -16718912, -16719171, -16719687,
          -16719946, -16720205, -16720464, -16720980, -16721239, -16721755, -16722013, -16722015, -16722273,
          -16722531, -16722789, -16723047, -16723306, -16723564, -16723823, -16724081, -16724339, -16724597,
          -16724856, -16725114, -16725372, -16725630, -16725889, -16726147, -16726405, -16726407, -16726665,
          -16726923, -16727181, -16727439, -16727698, -16727700, -16727958, -16728216, -16728474, -16728476,
          -16728733, -16728735, -16728993, -16729507, -16729509, -16729511, -16729769, -16730027, -16730029,
          -16730031, -16730289, -16730291, -16730548, -16730550, -16730807, -16730809, -16730811, -16730813,
          -16731070, -16731071, -16731072, -16731074, -16731075, -16731076, -16731077, -16731078, -16731079,
          -16600009, -16534474, -16403403, -16337612, -16206541, -16141006, -16009936, -15944145, -15813074,
          -15681747, -15550675, -15484884, -15353813, -15222486, -15091415, -14960088, -14828761, -14631898,
          -14500570, -14369243, -14238173, -14041310, -13909982, -13713119, -13581791, -13384928, -13253601,
          -13056738, -12925410, -12728547, -12596964, -12400101, -12268773, -12071910, -11874790, -11677927,
          -11481063, -11284200, -11087337, -10890474, -10758890, -10562027, -10365163, -10168300, -9971180, -9774317,
          -9577453, -9380590, -9249006, -9052143, -8920559, -8723696, -8461296, -8264432, -8067568, -7870705,
          -7673842, -7476978, -7280114, -7083251, -6886131, -6689268, -6557940, -6361076, -6164212, -5967349,
          -5770485, -5573621, -5377013, -5180150, -5048822, -4851959, -4655095, -4458231, -4326903, -4130040,
          -3998968, -3802105, -3671033, -3474425, -3277817, -3081210, -2950138, -2819067, -2687995, -2491387,
          -2360315, -2229243, -2098171, -1901564, -1770492, -1639420, -1508348, -1377277, -1246205, -1115134, -984062,
          -918526, -787454, -656383, -525311, -459775, -394239, -328703, -197631, -132095, -66559, -1280, -1536,
          -1792, -2304, -2560, -3072, -3328, -3584, -3840, -4352, -4864, -5376, -5632, -6144, -6912, -7424, -7936,
          -8448, -8960, -9472, -10240, -10752, -11520, -12032, -12800, -13312, -14080, -14592, -15360, -16128, -16896,
          -17664, -18432, -19200, -19968, -20480, -21248, -22016, -22784, -23808, -24576, -25344, -26112, -26880,
          -27648, -28416, -29184, -30208, -30976, -31744, -32512, -33536, -34304, -35072, -35840, -36864, -37632,
          -38400, -39168, -39936, -40704, -41472, -42240, -43264, -44032, -44800, -45568, -46080, -46848, -47872,
          -48640, -49408, -50176, -50688, -51456, -52224, -52992, -53504, -54272, -54784, -55552, -56064, -56832,
          -57600, -58112, -58624, -59136, -59648, -60160, -60672, -61184, -61696, -62208, -62720, -63232, -63744,
          -64000, -64512, -64768, -65280, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536,
          -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65279, -65279, -65279, -65279,
          -65022, -65022, -65022, -65022, -64765, -64765, -64508, -64251, -63994, -63737, -63480, -62966, -62709,
          -62195, -61681, -61167, -60653, -60139, -59368, -58597, -57569, -56541, -55513, -54485, -53200, -52172,
          -50630, -49088, -47546, -46004, -44205, -42406, -40607, -38551, -36495, -34439, -32383, -30327, -28271,
          -26215, -23902, -21589, -19276, -17220, -14907, -12851, -10795, -8739, -6940, -5398, -4370};
}
