/*
 * Builds fifteen vector outlines once, when the class is first used, and draws one of them, chosen
 * by index, centred on a canvas point. The static block fills the shared paths array before any
 * call to draw can run. Draw then moves and scales the canvas so grid units map to pixels,
 * configures the single shared Paint, strokes or fills the chosen path and restores the canvas.
 */
package com.zalsaren.oni;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Icons drawn straight onto the control's canvas. Each path is laid out on a 24x24 grid
 * and scaled to the requested size; icons 1 and 14 are filled, the rest are stroked.
 */
final class ControlIcons {
  /**
   * One Paint is shared by every draw call. draw calls reset(), which clears the flags passed to
   * this constructor, and then turns only anti-aliasing back on.
   */
  private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Slots 0..14 are indexed directly by the icon number, so draw has no fallback for a value
   * outside that range.
   */
  private static final Path[] paths = new Path[15];

  static {
    // The one local p is reused. Each block assigns a fresh Path, appends contours to it and
    // stores it in its own slot, so no two slots share a Path object.
    Path p;
    p = new Path();
    // Icon 0 is a set of open strokes with no close(), so every free end gets the round cap that
    // draw sets. Each rounded corner is two 45-degree cubics. For example, the turn from (21,7) to
    // (19,5) around centre (19,7) with radius 2 passes through (20.41421, 5.58579), which is 19 +
    // 2·cos45° and 7 − 2·sin45°.
    p.moveTo(12.035f, 17.012f);
    p.cubicTo(12.035f, 16.21666f, 11.71871f, 15.45307f, 11.15632f, 14.89068f);
    p.cubicTo(10.59393f, 14.32829f, 9.83034f, 14.012f, 9.035f, 14.012f);
    p.lineTo(8.724f, 14.01f);
    p.cubicTo(8.53362f, 14.00888f, 8.35125f, 13.9323f, 8.21715f, 13.79717f);
    p.cubicTo(8.08305f, 13.66204f, 8.00788f, 13.47908f, 8.00822f, 13.2887f);
    p.cubicTo(8.00857f, 13.09833f, 8.08441f, 12.91565f, 8.219f, 12.781f);
    p.lineTo(9.414f, 11.586f);
    p.cubicTo(9.78884f, 11.21105f, 10.29781f, 11.00011f, 10.828f, 11f);
    p.lineTo(12f, 11f);
    p.cubicTo(12.53023f, 11f, 13.03928f, 10.78914f, 13.41421f, 10.41421f);
    p.cubicTo(13.78914f, 10.03928f, 14f, 9.53023f, 14f, 9f);
    p.cubicTo(14f, 8.46977f, 13.78914f, 7.96072f, 13.41421f, 7.58579f);
    p.cubicTo(13.03928f, 7.21086f, 12.53023f, 7f, 12f, 7f);
    p.lineTo(9.243f, 7f);
    p.cubicTo(8.84891f, 6.99995f, 8.45864f, 7.07756f, 8.09455f, 7.22838f);
    p.cubicTo(7.73045f, 7.3792f, 7.39962f, 7.60029f, 7.121f, 7.879f);
    p.lineTo(4.414f, 10.586f);
    p.cubicTo(3.50912f, 11.49124f, 3.00017f, 12.72005f, 3f, 14f);
    p.cubicTo(3f, 16.12092f, 3.84343f, 18.15714f, 5.34315f, 19.65685f);
    p.cubicTo(6.84286f, 21.15657f, 8.87908f, 22f, 11f, 22f);
    p.lineTo(13f, 22f);
    p.cubicTo(15.12092f, 22f, 17.15714f, 21.15657f, 18.65685f, 19.65685f);
    p.cubicTo(20.15657f, 18.15714f, 21f, 16.12092f, 21f, 14f);
    p.lineTo(21f, 7f);
    p.cubicTo(21f, 6.46977f, 20.78914f, 5.96072f, 20.41421f, 5.58579f);
    p.cubicTo(20.03928f, 5.21086f, 19.53023f, 5f, 19f, 5f);
    p.cubicTo(18.46977f, 5f, 17.96072f, 5.21086f, 17.58579f, 5.58579f);
    p.cubicTo(17.21086f, 5.96072f, 17f, 6.46977f, 17f, 7f);
    p.lineTo(17f, 9f);
    p.cubicTo(17f, 9.53023f, 17.21086f, 10.03928f, 17.58579f, 10.41421f);
    p.cubicTo(17.96072f, 10.78914f, 18.46977f, 11f, 19f, 11f);
    p.cubicTo(19.53023f, 11f, 20.03928f, 10.78914f, 20.41421f, 10.41421f);
    p.cubicTo(20.78914f, 10.03928f, 21f, 9.53023f, 21f, 9f);
    // moveTo starts a new contour, so no stroke joins the previous end at (21,9) to this point.
    p.moveTo(13.888f, 9.662f);
    p.cubicTo(14.29126f, 9.93175f, 14.77921f, 10.04576f, 15.26025f, 9.98263f);
    p.cubicTo(15.74129f, 9.9195f, 16.1833f, 9.68344f, 16.50329f, 9.31877f);
    p.cubicTo(16.82329f, 8.9541f, 16.99991f, 8.48516f, 17f, 8f);
    p.lineTo(17f, 5f);
    p.cubicTo(17f, 4.46977f, 16.78914f, 3.96072f, 16.41421f, 3.58579f);
    p.cubicTo(16.03928f, 3.21086f, 15.53023f, 3f, 15f, 3f);
    p.cubicTo(14.46977f, 3f, 13.96072f, 3.21086f, 13.58579f, 3.58579f);
    p.cubicTo(13.21086f, 3.96072f, 13f, 4.46977f, 13f, 5f);
    p.moveTo(9f, 5f);
    p.cubicTo(9f, 4.46977f, 8.78914f, 3.96072f, 8.41421f, 3.58579f);
    p.cubicTo(8.03928f, 3.21086f, 7.53023f, 3f, 7f, 3f);
    p.cubicTo(6.46977f, 3f, 5.96072f, 3.21086f, 5.58579f, 3.58579f);
    p.cubicTo(5.21086f, 3.96072f, 5f, 4.46977f, 5f, 5f);
    p.lineTo(5f, 10f);
    p.moveTo(9f, 7f);
    p.lineTo(9f, 4f);
    p.cubicTo(9f, 3.46977f, 9.21086f, 2.96072f, 9.58579f, 2.58579f);
    p.cubicTo(9.96072f, 2.21086f, 10.46977f, 2f, 11f, 2f);
    p.cubicTo(11.53023f, 2f, 12.03928f, 2.21086f, 12.41421f, 2.58579f);
    p.cubicTo(12.78914f, 2.96072f, 13f, 3.46977f, 13f, 4f);
    p.lineTo(13f, 7.268f);
    paths[0] = p;

    p = new Path();
    // Icon 1 is painted with FILL. Both contours here are closed: a polygon that returns to
    // (19.8,2), and a circle of radius 2 centred at (5,5). Each quarter of that circle has control
    // handles 1.11 long, about 0.555 of the radius.
    p.moveTo(19.8f, 2); p.lineTo(11.6f, 8.7f); p.lineTo(10.39f, 7.66f); p.lineTo(14, 5.58f); p.lineTo(9.41f, 1);
    p.lineTo(8, 2.41f); p.lineTo(10.74f, 5.15f); p.lineTo(5, 8.46f); p.lineTo(3.81f, 12.75f); p.lineTo(6.27f, 17f);
    p.lineTo(8, 16f); p.lineTo(5.97f, 12.5f); p.lineTo(6.32f, 11.18f); p.lineTo(9.5f, 13f); p.lineTo(10, 22f);
    p.lineTo(12, 22f); p.lineTo(12.5f, 12f); p.lineTo(21, 3.4f); p.lineTo(19.8f, 2); p.close();
    p.moveTo(5f, 3f); p.cubicTo(6.11f, 3f, 7f, 3.9f, 7f, 5f); p.cubicTo(7f, 6.1f, 6.11f, 7f, 5f, 7f);
    p.cubicTo(3.89f, 7f, 3f, 6.11f, 3f, 5f); p.cubicTo(3f, 3.89f, 3.9f, 3f, 5f, 3f); p.close();
    paths[1] = p;

    p = new Path();
    // Icon 2 is two open strokes: a chevron from (5,12) up to the apex (12,5) and down to (19,12),
    // and a shaft from (12,19) up to the same apex.
    p.moveTo(5, 12f); p.lineTo(12, 5f); p.lineTo(19, 12f);
    p.moveTo(12, 19f); p.lineTo(12, 5f);
    paths[2] = p;

    p = new Path();
    // addCircle adds its own closed contour, so the moveTo that follows is needed to start the
    // limb strokes somewhere other than the circle.
    p.addCircle(11, 4, 2, Path.Direction.CW);
    p.moveTo(10, 8f); p.lineTo(8, 12f); p.lineTo(12, 15f); p.lineTo(18, 15f); p.lineTo(19, 21f); p.lineTo(22, 21f);
    p.moveTo(12, 15f); p.lineTo(7, 17f); p.lineTo(5, 21f); p.lineTo(2, 21f);
    p.moveTo(10, 8f); p.lineTo(14, 10f); p.lineTo(18, 10f);
    paths[3] = p;

    p = new Path();
    // Icon 4 has an arrow whose tip is at (15,12), plus an open bracket from x=15 to 21 with
    // corners rounded at radius 2.
    p.moveTo(10, 17f); p.lineTo(15, 12f); p.lineTo(10, 7f);
    p.moveTo(15, 12f); p.lineTo(3, 12f);
    p.moveTo(15, 3f); p.lineTo(19, 3f); p.cubicTo(19.53023f, 3f, 20.03928f, 3.21086f, 20.41421f, 3.58579f); p.cubicTo(20.78914f, 3.96072f, 21f, 4.46977f, 21f, 5f);
    p.lineTo(21, 19f); p.cubicTo(21f, 19.53023f, 20.78914f, 20.03928f, 20.41421f, 20.41421f); p.cubicTo(20.03928f, 20.78914f, 19.53023f, 21f, 19f, 21f);
    p.lineTo(15, 21f);
    paths[4] = p;

    p = new Path();
    // Icon 5 has two arcs of radius 9 about (12,12), each ending in a corner stroke, at (21,8) and
    // at (3,16). The cubic midpoint 5.63604 is 12 − 9·cos45°.
    p.moveTo(3, 12f); p.cubicTo(3f, 9.61397f, 3.94886f, 7.32322f, 5.63604f, 5.63604f); p.cubicTo(7.32322f, 3.94886f, 9.61397f, 3f, 12f, 3f);
    p.cubicTo(14.51518f, 3.00946f, 16.93165f, 3.99183f, 18.74f, 5.74f); p.lineTo(21, 8f);
    p.moveTo(21, 3f); p.lineTo(21, 8f); p.lineTo(16, 8f);
    p.moveTo(21, 12f); p.cubicTo(21f, 14.38603f, 20.05114f, 16.67678f, 18.36396f, 18.36396f); p.cubicTo(16.67678f, 20.05114f, 14.38603f, 21f, 12f, 21f);
    p.cubicTo(9.48482f, 20.99054f, 7.06835f, 20.00817f, 5.26f, 18.26f); p.lineTo(3, 16f);
    p.moveTo(8, 16f); p.lineTo(3, 16f); p.lineTo(3, 21f);
    paths[5] = p;

    p = new Path();
    p.moveTo(12, 17f); p.lineTo(12, 3f);
    p.moveTo(6, 11f); p.lineTo(12, 17f); p.lineTo(18, 11f);
    p.moveTo(19, 21f); p.lineTo(5, 21f);
    paths[6] = p;

    p = new Path();
    // Icon 7 is a near-complete circle of radius 9 that ends in the same corner stroke at (21,8)
    // that icon 5 uses.
    p.moveTo(21, 12f); p.cubicTo(21f, 14.38603f, 20.05114f, 16.67678f, 18.36396f, 18.36396f); p.cubicTo(16.67678f, 20.05114f, 14.38603f, 21f, 12f, 21f);
    p.cubicTo(9.61397f, 21f, 7.32322f, 20.05114f, 5.63604f, 18.36396f); p.cubicTo(3.94886f, 16.67678f, 3f, 14.38603f, 3f, 12f);
    p.cubicTo(3f, 9.61397f, 3.94886f, 7.32322f, 5.63604f, 5.63604f); p.cubicTo(7.32322f, 3.94886f, 9.61397f, 3f, 12f, 3f);
    p.cubicTo(14.52f, 3f, 16.93f, 4f, 18.74f, 5.74f); p.lineTo(21, 8f);
    p.moveTo(21, 3f); p.lineTo(21, 8f); p.lineTo(16, 8f);
    paths[7] = p;

    p = new Path();
    // Icon 8 is built only from straight and rounded open strokes. Its long diagonal band runs
    // from (19,9) down to a rounded end near (5,19).
    p.moveTo(18, 2); p.lineTo(22, 6f);
    p.moveTo(17, 7f); p.lineTo(20, 4f);
    p.moveTo(19, 9f); p.lineTo(8.7f, 19.3f); p.cubicTo(7.7f, 20.3f, 6.2f, 20.3f, 5.3f, 19.3f); p.lineTo(4.7f, 18.7f);
    p.cubicTo(3.7f, 17.7f, 3.7f, 16.2f, 4.7f, 15.3f); p.lineTo(15f, 5f);
    p.moveTo(9f, 11f); p.lineTo(13f, 15f);
    p.moveTo(5f, 19f); p.lineTo(2f, 22f);
    p.moveTo(14f, 4f); p.lineTo(20f, 10f);
    paths[8] = p;

    p = new Path();
    p.moveTo(2f, 6f); p.lineTo(6f, 6f);
    p.moveTo(2f, 10f); p.lineTo(6f, 10f);
    p.moveTo(2f, 14f); p.lineTo(6f, 14f);
    p.moveTo(2f, 18f); p.lineTo(6f, 18f);
    // addRoundRect adds a closed contour whatever the current point is. It spans x 4..20 and y
    // 2..22, so the four short strokes from x=2 to x=6 cross its left edge.
    p.addRoundRect(new RectF(4, 2, 20, 22), 2, 2, Path.Direction.CW);
    p.moveTo(15, 2); p.lineTo(15, 22f);
    p.moveTo(15f, 7f); p.lineTo(20f, 7f);
    p.moveTo(15f, 12f); p.lineTo(20f, 12f);
    p.moveTo(15f, 17f); p.lineTo(20f, 17f);
    paths[9] = p;

    p = new Path();
    // Icon 10 is three horizontal strokes of length 16, spaced 7 units apart.
    p.moveTo(4f, 5f); p.lineTo(20f, 5f);
    p.moveTo(4f, 12f); p.lineTo(20f, 12f);
    p.moveTo(4f, 19f); p.lineTo(20f, 19f);
    paths[10] = p;

    p = new Path();
    // Icon 11 is stroked, so the two close() calls only draw the final segment back to each
    // contour's start. Nothing is filled.
    p.moveTo(4f, 16f); p.lineTo(4f, 13.62f); p.cubicTo(4f, 11.5f, 2.97f, 10.5f, 3f, 8f); p.cubicTo(3.03f, 5.28f, 4.49f, 2f, 7.5f, 2f);
    p.cubicTo(9.37f, 2f, 10f, 3.8f, 10f, 5.5f); p.cubicTo(10f, 8.61f, 8f, 11.16f, 8f, 14.18f); p.lineTo(8f, 16f);
    p.cubicTo(8f, 16.53023f, 7.78914f, 17.03928f, 7.41421f, 17.41421f); p.cubicTo(7.03928f, 17.78914f, 6.53023f, 18f, 6f, 18f);
    p.cubicTo(5.46977f, 18f, 4.96072f, 17.78914f, 4.58579f, 17.41421f); p.cubicTo(4.21086f, 17.03928f, 4f, 16.53023f, 4f, 16f); p.close();
    p.moveTo(20f, 20f); p.lineTo(20f, 17.62f); p.cubicTo(20f, 15.5f, 21.03f, 14.5f, 21f, 12f); p.cubicTo(20.97f, 9.28f, 19.51f, 6f, 16.5f, 6f);
    p.cubicTo(14.63f, 6f, 14f, 7.8f, 14f, 9.5f); p.cubicTo(14f, 12.61f, 16f, 15.16f, 16f, 18.18f); p.lineTo(16f, 20f);
    p.cubicTo(16f, 20.53023f, 16.21086f, 21.03928f, 16.58579f, 21.41421f); p.cubicTo(16.96072f, 21.78914f, 17.46977f, 22f, 18f, 22f);
    p.cubicTo(18.53023f, 22f, 19.03928f, 21.78914f, 19.41421f, 21.41421f); p.cubicTo(19.78914f, 21.03928f, 20f, 20.53023f, 20f, 20f); p.close();
    p.moveTo(16f, 17f); p.lineTo(20f, 17f);
    p.moveTo(4f, 13f); p.lineTo(8f, 13f);
    paths[11] = p;

    p = new Path();
    // Icon 12 is a circle of radius 10 with four ticks, each 4 units long, running inward from the
    // rim at the top, bottom, left and right.
    p.addCircle(12, 12, 10, Path.Direction.CW);
    p.moveTo(22f, 12f); p.lineTo(18f, 12f);
    p.moveTo(6f, 12f); p.lineTo(2f, 12f);
    p.moveTo(12f, 6f); p.lineTo(12f, 2f);
    p.moveTo(12f, 22f); p.lineTo(12f, 18f);
    paths[12] = p;

    // outer ring with a center dot
    p = new Path();
    // Icon 13 is stroked with width 1.8, so the radius-1 circle covers radii 0.1 to 1.9 and looks
    // almost solid.
    p.addCircle(12, 12, 1, Path.Direction.CW);
    p.addCircle(12, 12, 10, Path.Direction.CW);
    paths[13] = p;

    p = new Path();
    // Icon 14 is filled. It has a radius-2 circle at (16.5,3.5), one closed polygon, and three
    // bars of height 2 with rounded left ends, spanning x 3..7, 4..10 and 2..7.
    p.moveTo(16.5f, 5.5f);
    p.cubicTo(17.03023f, 5.5f, 17.53928f, 5.28914f, 17.91421f, 4.91421f);
    p.cubicTo(18.28914f, 4.53928f, 18.5f, 4.03023f, 18.5f, 3.5f);
    p.cubicTo(18.5f, 2.96977f, 18.28914f, 2.46072f, 17.91421f, 2.08579f);
    p.cubicTo(17.53928f, 1.71086f, 17.03023f, 1.5f, 16.5f, 1.5f);
    p.cubicTo(15.96977f, 1.5f, 15.46072f, 1.71086f, 15.08579f, 2.08579f);
    p.cubicTo(14.71086f, 2.46072f, 14.5f, 2.96977f, 14.5f, 3.5f);
    p.cubicTo(14.5f, 4.03023f, 14.71086f, 4.53928f, 15.08579f, 4.91421f);
    p.cubicTo(15.46072f, 5.28914f, 15.96977f, 5.5f, 16.5f, 5.5f);
    p.close();
    p.moveTo(12.9f, 19.4f); p.lineTo(13.9f, 15f); p.lineTo(16f, 17f); p.lineTo(16f, 23f); p.lineTo(18f, 23f);
    p.lineTo(18f, 15.5f); p.lineTo(15.9f, 13.5f); p.lineTo(16.5f, 10.5f);
    p.cubicTo(17.89f, 12.09f, 19.89f, 13f, 22f, 13f); p.lineTo(22f, 11f);
    p.cubicTo(20.24f, 11.03f, 18.6f, 10.11f, 17.7f, 8.6f); p.lineTo(16.7f, 7f);
    p.cubicTo(16.34f, 6.4f, 15.7f, 6f, 15f, 6f); p.cubicTo(14.7f, 6f, 14.5f, 6.1f, 14.2f, 6.1f);
    p.lineTo(9f, 8.3f); p.lineTo(9f, 13f); p.lineTo(11f, 13f); p.lineTo(11f, 9.6f); p.lineTo(12.8f, 8.9f);
    p.lineTo(11.2f, 17f); p.lineTo(6.3f, 16f); p.lineTo(5.9f, 18f); p.lineTo(12.9f, 19.4f); p.close();
    p.moveTo(4f, 9f);
    p.cubicTo(3.73489f, 9f, 3.48036f, 8.89457f, 3.29289f, 8.70711f); p.cubicTo(3.10543f, 8.51964f, 3f, 8.26511f, 3f, 8f);
    p.cubicTo(3f, 7.73489f, 3.10543f, 7.48036f, 3.29289f, 7.29289f); p.cubicTo(3.48036f, 7.10543f, 3.73489f, 7f, 4f, 7f);
    p.lineTo(7f, 7f); p.lineTo(7f, 9f); p.lineTo(4f, 9f); p.close();
    p.moveTo(5f, 5f);
    p.cubicTo(4.73489f, 5f, 4.48036f, 4.89457f, 4.29289f, 4.70711f); p.cubicTo(4.10543f, 4.51964f, 4f, 4.26511f, 4f, 4f);
    p.cubicTo(4f, 3.73489f, 4.10543f, 3.48036f, 4.29289f, 3.29289f); p.cubicTo(4.48036f, 3.10543f, 4.73489f, 3f, 5f, 3f);
    p.lineTo(10f, 3f); p.lineTo(10f, 5f); p.lineTo(5f, 5f); p.close();
    p.moveTo(3f, 13f);
    p.cubicTo(2.73489f, 13f, 2.48036f, 12.89457f, 2.29289f, 12.70711f); p.cubicTo(2.10543f, 12.51964f, 2f, 12.26511f, 2f, 12f);
    p.cubicTo(2f, 11.73489f, 2.10543f, 11.48036f, 2.29289f, 11.29289f); p.cubicTo(2.48036f, 11.10543f, 2.73489f, 11f, 3f, 11f);
    p.lineTo(7f, 11f); p.lineTo(7f, 13f); p.lineTo(3f, 13f); p.close();
    paths[14] = p;
  }

  /**
   * cx and cy give the icon's centre in canvas pixels, and size gives its side length. For
   * example, size 48 with centre (100,60) translates to (76,36) and scales by 2. Grid point
   * (12,12) then lands on (100,60), and the 1.8 stroke becomes 3.6 pixels wide.
   */
  static void draw(Canvas canvas, int icon, float cx, float cy, float size, int color) {
    // save and restore leave the canvas matrix as the caller had it. Translating before scaling
    // keeps the offset in pixels rather than in grid units.
    canvas.save();
    canvas.translate(cx - size / 2f, cy - size / 2f);
    float scale = size / 24f;
    canvas.scale(scale, scale);
    // reset runs first so that no style, colour or cap from a previous call carries over.
    paint.reset();
    paint.setAntiAlias(true);
    paint.setColor(color);
    boolean filled = icon == 1 || icon == 14;
    paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
    // Stroke width is in grid units, so it grows and shrinks with the scale. It is set for filled
    // icons too, where FILL style does not use it.
    paint.setStrokeWidth(1.8f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    // An icon index outside 0..14 throws ArrayIndexOutOfBoundsException here, after save. In that
    // case the restore below never runs.
    canvas.drawPath(paths[icon], paint);
    canvas.restore();
  }
}
