/*
 * Builds square Swing icons by painting vector shapes with Java2D into new ARGB images, so one
 * drawing serves any requested pixel size. Every factory method follows the same steps: newImage
 * allocates a transparent size-by-size image, createGraphics turns on antialiasing and quality
 * hints, shapes are placed at coordinates given as fractions of the size, the Graphics2D is
 * disposed in a finally block, and the image is wrapped in an ImageIcon. One-argument overloads
 * forward to two-argument ones with defaultColor or a fixed colour. A few icons build on others:
 * calendarError paints calendar's image first, and eye2 and eyeOff share drawEye. No state changes
 * between calls, and each call returns a newly allocated image.
 */
package app.log;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public final class IconFactory {
    /**
     * Colour used by every one-argument factory except warning(int), which passes its own fixed
     * colour instead.
     */
    public static final Color defaultColor = new Color(0x444444);

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private IconFactory() {
    }

    // -------- Public API --------

    public static ImageIcon user(int size) {
        // Each one-argument overload forwards to its two-argument twin, so the geometry for both
        // lives in a single method and changing it affects both.
        return user(size, defaultColor);
    }

    public static ImageIcon calendar(int size) {
        return calendar(size, defaultColor);
    }

    public static ImageIcon calendarError(int size) {
        return calendarError(size, defaultColor);
    }

    public static ImageIcon grid(int size) {
        return grid(size, defaultColor);
    }

    public static ImageIcon barChart(int size) {
        return barChart(size, defaultColor);
    }

    public static ImageIcon file(int size) {
        return file(size, defaultColor);
    }

    public static ImageIcon document(int size) {
        // Goes through file(size) and so draws exactly the same page as file, with a separate
        // image allocated per call.
        return file(size);
    }

    public static ImageIcon refreshTinted(int size, Color color) {
        // refreshTinted, infoTinted and noDirection only rename refresh, info and dot; they add no
        // drawing of their own.
        return refresh(size, color);
    }

    public static ImageIcon infoTinted(int size, Color color) {
        return info(size, color);
    }

    public static ImageIcon noDirection(int size, Color color) {
        // Produces the small filled centred circle drawn by dot.
        return dot(size, color);
    }

    public static ImageIcon search(int size) {
        return search(size, defaultColor);
    }

    public static ImageIcon edit(int size) {
        return edit(size, defaultColor);
    }

    public static ImageIcon refresh(int size) {
        return refresh(size, defaultColor);
    }

    public static ImageIcon star(int size) {
        return star(size, defaultColor);
    }

    public static ImageIcon warning(int size) {
        // The only one-argument overload that does not use defaultColor.
        return warning(size, new Color(0xCC8800));
    }

    public static ImageIcon close(int size) {
        return close(size, defaultColor);
    }

    public static ImageIcon info(int size) {
        return info(size, defaultColor);
    }

    public static ImageIcon play(int size) {
        return play(size, defaultColor);
    }

    public static ImageIcon caretDown(int size) {
        return caretDown(size, defaultColor);
    }

    public static ImageIcon dot(int size) {
        return dot(size, defaultColor);
    }

    public static ImageIcon check(int size) {
        return check(size, defaultColor);
    }

    public static ImageIcon square(int size) {
        return square(size, defaultColor);
    }

    public static ImageIcon eye(int size) {
        // Delegates to eye2, the almond outline with pupil from drawEye, not to eye(int, Color),
        // which draws four joined strokes instead.
        return eye2(size, defaultColor);
    }

    public static ImageIcon eyeOff(int size) {
        return eyeOff(size, defaultColor);
    }

    // -------- Parametrized variants --------

    public static ImageIcon user(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            g.setColor(color);
            // Head radius is 20% of the size. At size 20 the head is centred at (10, 5.6) with
            // radius 4, so its bottom sits at y 9.6.
            float headR = s * 0.20f;
            g.fill(new Ellipse2D.Float(s / 2f - headR, s * 0.28f - headR, headR * 2, headR * 2));
            float bw = s * 0.72f;
            float bh = s * 0.52f;
            // The upper half (0 to 180 degrees) of an ellipse, closed by a chord, forms the
            // shoulders. At size 20 the frame is 14.4 by 10.4 at (2.8, 9.6), so the dome starts at
            // y 9.6, touching the head, and its flat base lies at y 14.8.
            g.fill(new Arc2D.Float((s - bw) / 2f, s - bh, bw, bh, 0, 180, Arc2D.CHORD));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon calendar(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            float pad = s * 0.10f;
            float headerH = s * 0.18f;
            float x = pad;
            // The body starts 40% of a header height below the padding, leaving room for the rings
            // above it. At size 16: pad 1.6, headerH 2.88, y 2.752, w 12.8, h 11.648.
            float y = pad + headerH * 0.4f;
            float w = s - 2 * pad;
            float h = s - 2 * pad - headerH * 0.4f;
            float arc = s * 0.12f;

            // Rings at the top
            g.setColor(color);
            // Stroke width scales as size/14 but is floored at 1 pixel, so small icons still show
            // the rings.
            g.setStroke(new BasicStroke(Math.max(1f, s / 14f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Rings run from the top padding to 60% of a header height. That end lies below the
            // body's top edge, so each ring overlaps the frame.
            g.drawLine(round(x + w * 0.25f), round(pad), round(x + w * 0.25f), round(pad + headerH * 0.6f));
            g.drawLine(round(x + w * 0.75f), round(pad), round(x + w * 0.75f), round(pad + headerH * 0.6f));

            // Outline of body
            g.setStroke(new BasicStroke(Math.max(1f, s / 14f)));
            // The outline uses the default square caps and miter joins, while the rings above use
            // round ones.
            g.draw(new RoundRectangle2D.Float(x, y, w, h, arc, arc));

            // Filled header bar (upper portion of body)
            g.fill(new RoundRectangle2D.Float(x, y, w, h * 0.3f, arc, arc));
            // Flatten header bottom (straight lower edge)
            g.fill(new Rectangle2D.Float(x, y + h * 0.2f, w, h * 0.1f));

            // Grid: two column dividers and two row dividers
            g.setStroke(new BasicStroke(Math.max(0.7f, s / 22f)));
            // Columns split the body into thirds. The grid starts at 35% of the body height, just
            // under the header fill, which ends at 30%.
            float col1 = x + w / 3f;
            float col2 = x + 2 * w / 3f;
            float row1 = y + h * 0.45f;
            float row2 = y + h * 0.70f;
            // Vertical dividers stop at 95% of the body height, inside the outline.
            g.drawLine(round(col1), round(y + h * 0.35f), round(col1), round(y + h * 0.95f));
            g.drawLine(round(col2), round(y + h * 0.35f), round(col2), round(y + h * 0.95f));
            g.drawLine(round(x + w * 0.1f), round(row1), round(x + w * 0.90f), round(row1));
            g.drawLine(round(x + w * 0.1f), round(row2), round(x + w * 0.90f), round(row2));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon calendarError(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            // Paints a complete calendar image, built with its own Graphics2D, as the base layer,
            // then draws the badge over it. Each call therefore allocates two images.
            g.drawImage(calendar(size, color).getImage(), 0, 0, null);

            // Red badge in the lower-right corner
            float s = size;
            // The badge diameter is 52% of the size, and the badge is inset one pixel from the
            // right and bottom edges. At size 16: bd 8.32, bx = by = 6.68.
            float bd = s * 0.52f;
            float bx = s - bd - 1;
            float by = s - bd - 1;
            g.setColor(new Color(0xCC2233));
            g.fill(new Ellipse2D.Float(bx, by, bd, bd));
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(Math.max(1.2f, s / 14f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The white cross is inset 30% of the badge diameter on every side, so its arms stay
            // inside the red circle.
            float pad = bd * 0.3f;
            g.drawLine(round(bx + pad), round(by + pad), round(bx + bd - pad), round(by + bd - pad));
            g.drawLine(round(bx + bd - pad), round(by + pad), round(bx + pad), round(by + bd - pad));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon grid(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            float pad = s * 0.10f;
            float w = s - 2 * pad;
            float h = s - 2 * pad;
            g.setColor(color);
            g.fill(new Rectangle2D.Float(pad, pad, w, h));
            // Inner blocks in white
            g.setColor(Color.WHITE);
            // The 3x3 white blocks sit on a quarter-width pitch, starting half a pitch in. At size
            // 20: pad 2, w 16, gap 4, bs 2.2, offset (4 - 2.2) / 2 * 0.3 = 0.27, so the blocks
            // begin at x 4.27, 8.27 and 12.27.
            float gap = w / 4f;
            float bs = gap * 0.55f;
            for (int ix = 0; ix < 3; ix++) {
                for (int iy = 0; iy < 3; iy++) {
                    g.fill(new Rectangle2D.Float(pad + (ix + 0.5f) * gap + (gap - bs) / 2f * 0.3f, pad + (iy + 0.5f) * gap + (gap - bs) / 2f * 0.3f, bs, bs));
                }
            }
            // Bottom stand
            float dw = gap * 0.55f;
            // The stand is a white rectangle centred horizontally and resting on the bottom of the
            // filled square. At size 20 it spans x 8.9 to 11.1 and y 14.6 to 18, overlapping the
            // bottom row of blocks.
            float dh = gap * 0.85f;
            g.fill(new Rectangle2D.Float(pad + w / 2f - dw / 2f, pad + h - dh, dw, dh));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon file(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // The fold is measured from the size, not from the page width, so it is the same
            // fraction of the icon at any size. At size 20: margin 3.2, w 13.6, fold 5.6; the top
            // edge ends at x 11.2 and the diagonal reaches (16.8, 8.8).
            float margin = s * 0.16f;
            float w = s - 2 * margin;
            float h = s - 2 * margin;
            float fold = s * 0.28f;
            Path2D page = new Path2D.Float();
            page.moveTo(margin, margin);
            page.lineTo(margin + w - fold, margin);
            page.lineTo(margin + w, margin + fold);
            page.lineTo(margin + w, margin + h);
            page.lineTo(margin, margin + h);
            page.closePath();
            g.setColor(color);
            g.setStroke(new BasicStroke(Math.max(1f, s / 14f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(page);

            // Fold
            Path2D foldPath = new Path2D.Float();
            // Traces the inner corner of the dog-ear, from the cut on the top edge down and across
            // to where the diagonal meets the right edge.
            foldPath.moveTo(margin + w - fold, margin);
            foldPath.lineTo(margin + w - fold, margin + fold);
            foldPath.lineTo(margin + w, margin + fold);
            g.draw(foldPath);

            // Text lines
            g.setStroke(new BasicStroke(Math.max(0.8f, s / 18f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Text lines span 18% to 82% of the page width and sit in the lower half, starting at
            // the page's midpoint, so they stay clear of the fold.
            float x0 = margin + w * 0.18f;
            float x1 = margin + w * 0.82f;
            float y1 = margin + h * 0.50f;
            float y2 = margin + h * 0.68f;
            float y3 = margin + h * 0.85f;
            g.drawLine(round(x0), round(y1), round(x1), round(y1));
            g.drawLine(round(x0), round(y2), round(x1), round(y2));
            // The last line is shortened by 20% of the page width, to look like the end of a
            // paragraph.
            g.drawLine(round(x0), round(y3), round(x1 - w * 0.20f), round(y3));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon search(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // The lens has radius 32% of the size and sits 14% in from the top-left. At size 20: r
            // 6.4 and centre (9.2, 9.2).
            float r = s * 0.32f;
            float cx = s * 0.14f + r;
            float cy = s * 0.14f + r;
            g.setColor(color);
            g.setStroke(new BasicStroke(Math.max(1.2f, s / 12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawOval(round(cx - r), round(cy - r), round(r * 2), round(r * 2));
            // The handle starts at 0.7r along the diagonal, roughly the circle's edge at 45
            // degrees, and runs to 91.6% of the size. At size 20 that is from (13.68, 13.68),
            // rounded to 14, to (18.32, 18.32), rounded to 18.
            g.drawLine(round(cx + r * 0.7f), round(cy + r * 0.7f), round(s - s * 0.14f * 0.6f), round(s - s * 0.14f * 0.6f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon barChart(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            float pad = s * 0.12f;
            float w = s - 2 * pad;
            float h = s - 2 * pad;
            // The width per bar is w/3.2 and gaps are a tenth of a bar, so three bars plus two
            // gaps total 3.2 bar widths: exactly w.
            float bw = w / 3.2f;
            float gap = bw * 0.1f;
            g.setColor(color);
            // Bars are 90%, 100% and 95% of the height, and each is bottom-aligned by offsetting
            // its top by the missing fraction.
            g.fill(new Rectangle2D.Float(pad, pad + h * 0.1f, bw, h * 0.9f));
            g.fill(new Rectangle2D.Float(pad + bw + gap, pad, bw, h));
            g.fill(new Rectangle2D.Float(pad + 2 * (bw + gap), pad + h * 0.05f, bw, h * 0.95f));
            // White stripe across each bar
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(Math.max(0.8f, s / 18f)));
            // Each stripe lies 20% down its own bar and spans the middle 60% of the bar's width.
            // The y-expressions repeat each bar's top offset and height.
            g.drawLine(round(pad + bw * 0.2f), round(pad + h * 0.1f + h * 0.9f * 0.2f), round(pad + bw * 0.8f), round(pad + h * 0.1f + h * 0.9f * 0.2f));
            g.drawLine(round(pad + bw + gap + bw * 0.2f), round(pad + h * 0.2f), round(pad + bw + gap + bw * 0.8f), round(pad + h * 0.2f));
            g.drawLine(round(pad + 2 * (bw + gap) + bw * 0.2f), round(pad + h * 0.05f + h * 0.95f * 0.2f), round(pad + 2 * (bw + gap) + bw * 0.8f), round(pad + h * 0.05f + h * 0.95f * 0.2f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon edit(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // Rotates the canvas 45 degrees about the centre, so the pen is drawn upright here and
            // appears diagonal in the image.
            AffineTransform old = g.getTransform();
            g.rotate(Math.toRadians(-45), s / 2f, s / 2f);
            // Pen body
            float bodyW = s * 0.18f;
            float bodyH = s * 0.5f;
            float bx = s / 2f - bodyW / 2f;
            // The body begins 5% of the size above the centre and extends half the size downward
            // in the rotated frame.
            float by = s / 2f - 0.05f * s;
            g.setColor(color);
            g.fill(new RoundRectangle2D.Float(bx, by, bodyW, bodyH, s * 0.06f, s * 0.06f));
            // Nib
            float nib = s * 0.45f;
            // A filled circle 45% of the size wide, near the top, forms the rounded head that the
            // white tip shape is then cut into.
            float nx = s / 2f - nib / 2f;
            float ny = s * 0.1f;
            g.fillOval(round(nx), round(ny), round(nib), round(nib));
            g.setColor(Color.WHITE);
            // The white pentagon starts at the nib circle's top and reaches 10% of the nib above
            // it, carving a notch into the pen's head.
            Path2D tip = new Path2D.Float();
            tip.moveTo(s / 2f - nib * 0.1f, ny);
            tip.lineTo(s / 2f, ny + nib * 0.3f);
            tip.lineTo(s / 2f + nib * 0.1f, ny);
            tip.lineTo(s / 2f + nib * 0.25f, ny - nib * 0.1f);
            tip.lineTo(s / 2f - nib * 0.25f, ny - nib * 0.1f);
            tip.closePath();
            g.fill(tip);
            // Puts back the transform saved before the rotation.
            g.setTransform(old);
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon refresh(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            float pad = s * 0.12f;
            float w = s - 2 * pad;
            float h = s - 2 * pad;
            // Stroke thickness is an eighth of the size, at least 1.2 pixels. At size 20 it is
            // 2.5.
            float th = Math.max(1.2f, s / 8f);
            g.setColor(color);
            g.setStroke(new BasicStroke(th, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
            // Arc2D angles run counter-clockwise from three o'clock. Starting at 50 degrees and
            // sweeping 280 leaves an 80-degree gap in the upper right.
            Arc2D arc = new Arc2D.Float(pad, pad, w, h, 50, 280, Arc2D.OPEN);
            g.draw(arc);
            // Arrowhead at arc end (angle 50°)
            double ang = Math.toRadians(50);
            // The ellipse is centred at s/2, because pad + w/2 = s/2. The y term is subtracted
            // because screen y grows downward. At size 20: w 15.2 and endpoint (14.885, 4.178).
            float endX = (float) (s / 2f + (w / 2f) * Math.cos(ang));
            float endY = (float) (s / 2f - (h / 2f) * Math.sin(ang));
            float ah = s * 0.18f;
            Path2D head = new Path2D.Float();
            head.moveTo(endX, endY);
            // The arrowhead corners are offset left and down from the arc's 50-degree end. At size
            // 20, ah is 3.6, giving (11.285, 3.098) and (13.805, 7.778).
            head.lineTo(endX - ah, endY - ah * 0.3f);
            head.lineTo(endX - ah * 0.3f, endY + ah);
            head.closePath();
            g.fill(head);
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon star(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            float cx = s / 2f;
            float cy = s / 2f;
            // Outer points reach 45% of the size and valleys 32%, so the star stays within the
            // image with a 5% margin.
            float outer = s * 0.45f;
            float inner = s * 0.32f;
            int points = 8;   // 8-pointed
            // 360 / 8 / 2.4 gives 18.75 degrees, the half-width of the flat cap on each outer
            // point.
            float notch = (float) Math.toRadians(360.0 / points / 2.4);
            g.setColor(color);
            Path2D p = new Path2D.Float();
            // Runs 17 times for 16 alternating outer and inner steps. The last step, i = 16, has
            // angle 2*pi, the same as i = 0, so the outline returns to where it started before
            // closePath.
            for (int i = 0; i <= points * 2; i++) {
                double a = (2 * Math.PI * i) / (points * 2);
                double r = (i % 2 == 0) ? outer : inner * 1.05;
                if (i % 2 == 0) {
                    // Vertex formed by two notches on an outer arc
                    double a1 = a - notch;
                    // Each outer point is three vertices on the outer circle (a - notch, a, a +
                    // notch), giving a blunt, nearly flat tip rather than a spike.
                    double a2 = a + notch;
                    if (i == 0) {
                        p.moveTo(cx + outer * Math.cos(a1), cy + outer * Math.sin(a1));
                    } else {
                        p.lineTo(cx + outer * Math.cos(a1), cy + outer * Math.sin(a1));
                    }
                    p.lineTo(cx + outer * Math.cos(a), cy + outer * Math.sin(a));
                    p.lineTo(cx + outer * Math.cos(a2), cy + outer * Math.sin(a2));
                } else {
                    // Valleys use the inner radius at the angle between two points.
                    p.lineTo(cx + inner * Math.cos(a), cy + inner * Math.sin(a));
                }
            }
            p.closePath();
            g.fill(p);
            // Central hole (transparent)
            g.setComposite(AlphaComposite.Clear);
            // With the Clear composite set just above, filling this circle sets its pixels to
            // fully transparent, punching a hole through the star rather than painting over it.
            float hole = s * 0.13f;
            g.fill(new Ellipse2D.Float(cx - hole, cy - hole, hole * 2, hole * 2));
            // Restores normal blending.
            g.setComposite(AlphaComposite.SrcOver);
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon warning(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // The triangle fills the image except for an 8% margin, with its apex at the top
            // centre.
            float pad = s * 0.08f;
            Path2D tri = new Path2D.Float();
            tri.moveTo(s / 2f, pad);
            tri.lineTo(s - pad, s - pad);
            tri.lineTo(pad, s - pad);
            tri.closePath();
            g.setColor(color);
            g.fill(tri);

            g.setColor(Color.WHITE);
            float barW = s * 0.10f;
            float barH = s * 0.32f;
            // The white bar spans 32% to 64% of the height. Its corner arc equals its width, so
            // its ends are fully rounded. The dot below starts at 72%, leaving a gap.
            g.fill(new RoundRectangle2D.Float(s / 2f - barW / 2f, s * 0.32f, barW, barH, barW, barW));
            g.fill(new Ellipse2D.Float(s / 2f - barW / 2f, s * 0.72f, barW, barW));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon close(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // Both strokes run corner to corner inside a 20% margin, crossing at the centre.
            float pad = s * 0.2f;
            g.setColor(color);
            g.setStroke(new BasicStroke(Math.max(1.4f, s / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(round(pad), round(pad), round(s - pad), round(s - pad));
            g.drawLine(round(s - pad), round(pad), round(pad), round(s - pad));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon info(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            float pad = s * 0.06f;
            g.setColor(color);
            // A filled circle nearly the full size, with a 6% margin, is drawn before the white
            // dot and stem on top of it.
            g.fill(new Ellipse2D.Float(pad, pad, s - 2 * pad, s - 2 * pad));
            g.setColor(Color.WHITE);
            float dotR = s * 0.16f;
            // The dot is 16% of the size across (dotR is used as a diameter) and is centred
            // horizontally.
            g.fill(new Ellipse2D.Float(s / 2f - dotR / 2f, s * 0.22f, dotR, dotR));
            g.setStroke(new BasicStroke(Math.max(1.4f, s / 7f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(round(s / 2f), round(s * 0.46f), round(s / 2f), round(s * 0.78f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    /**
     * "!" icon without a surrounding circle.
     */
    public static ImageIcon exclamation(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            g.setColor(color);
            // The dot diameter is 18% of the size, floored at 1.5 pixels. It is placed so its
            // bottom lands at 86% of the height, below the stem's end at 60%.
            float dotR = Math.max(1.5f, s * 0.18f);
            g.fill(new Ellipse2D.Float(s / 2f - dotR / 2f, s * 0.86f - dotR, dotR, dotR));
            g.setStroke(new BasicStroke(Math.max(1.3f, s / 7f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(round(s / 2f), round(s * 0.14f), round(s / 2f), round(s * 0.60f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    /**
     * Minimal downward arrow.
     */
    public static ImageIcon arrowDown(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // All four arrows use the same stroke, thickness a seventh of the size and at least
            // 1.4. Each shaft spans 18% to 82% of the image, with both head lines meeting at the
            // tip.
            float th = Math.max(1.4f, s / 7f);
            g.setColor(color);
            g.setStroke(new BasicStroke(th, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Vertical shaft
            g.drawLine(round(s / 2f), round(s * 0.18f), round(s / 2f), round(s * 0.82f));
            // Two arrowhead lines
            g.drawLine(round(s * 0.28f), round(s * 0.55f), round(s / 2f), round(s * 0.82f));
            // The two head lines mirror each other about the shaft, starting 27% of the size above
            // the tip.
            g.drawLine(round(s * 0.72f), round(s * 0.55f), round(s / 2f), round(s * 0.82f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    /**
     * Minimal upward arrow.
     */
    public static ImageIcon arrowUp(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // Mirror of arrowDown: the tip is at 18% of the height and the head lines start at
            // 45%.
            float th = Math.max(1.4f, s / 7f);
            g.setColor(color);
            g.setStroke(new BasicStroke(th, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(round(s / 2f), round(s * 0.82f), round(s / 2f), round(s * 0.18f));
            g.drawLine(round(s * 0.28f), round(s * 0.45f), round(s / 2f), round(s * 0.18f));
            g.drawLine(round(s * 0.72f), round(s * 0.45f), round(s / 2f), round(s * 0.18f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    /**
     * Minimal left arrow.
     */
    public static ImageIcon arrowLeft(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            float th = Math.max(1.4f, s / 7f);
            g.setColor(color);
            g.setStroke(new BasicStroke(th, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(round(s * 0.82f), round(s / 2f), round(s * 0.18f), round(s / 2f));
            g.drawLine(round(s * 0.45f), round(s * 0.28f), round(s * 0.18f), round(s / 2f));
            g.drawLine(round(s * 0.45f), round(s * 0.72f), round(s * 0.18f), round(s / 2f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    /**
     * Minimal right arrow.
     */
    public static ImageIcon arrowRight(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            float th = Math.max(1.4f, s / 7f);
            g.setColor(color);
            g.setStroke(new BasicStroke(th, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(round(s * 0.18f), round(s / 2f), round(s * 0.82f), round(s / 2f));
            g.drawLine(round(s * 0.55f), round(s * 0.28f), round(s * 0.82f), round(s / 2f));
            g.drawLine(round(s * 0.55f), round(s * 0.72f), round(s * 0.82f), round(s / 2f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon eye(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // Draws four round-capped strokes that all meet at the centre: one down to 85%, two up
            // to the upper corners at 20%, and one straight up to 18%.
            float th = Math.max(1.3f, s / 8f);
            g.setColor(color);
            g.setStroke(new BasicStroke(th, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Stylized shutter — 4 converging lines
            g.drawLine(round(s / 2f), round(s * 0.85f), round(s / 2f), round(s * 0.50f));
            g.drawLine(round(s / 2f), round(s * 0.50f), round(s * 0.20f), round(s * 0.20f));
            g.drawLine(round(s / 2f), round(s * 0.50f), round(s * 0.80f), round(s * 0.20f));
            g.drawLine(round(s / 2f), round(s * 0.50f), round(s / 2f), round(s * 0.18f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon eyeOff2(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // Draws a shield outline with a checkmark inside, in a slightly thinner stroke than
            // eye.
            float th = Math.max(1.3f, s / 9f);
            g.setColor(color);
            g.setStroke(new BasicStroke(th, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Shield
            Path2D shield = new Path2D.Float();
            shield.moveTo(s * 0.22f, s * 0.20f);
            shield.lineTo(s * 0.78f, s * 0.20f);
            shield.lineTo(s * 0.78f, s * 0.50f);
            // Two cubic curves join the straight sides to a point at 88% of the height, mirrored
            // about the vertical centre line.
            shield.curveTo(s * 0.78f, s * 0.72f, s * 0.65f, s * 0.83f, s / 2f, s * 0.88f);
            shield.curveTo(s * 0.35f, s * 0.83f, s * 0.22f, s * 0.72f, s * 0.22f, s * 0.50f);
            shield.closePath();
            g.draw(shield);
            // Checkmark inside
            g.drawLine(round(s * 0.36f), round(s * 0.50f), round(s * 0.46f), round(s * 0.60f));
            // The checkmark's short leg ends at (0.46, 0.60) and its long leg rises to (0.66,
            // 0.40), all as fractions of the size.
            g.drawLine(round(s * 0.46f), round(s * 0.60f), round(s * 0.66f), round(s * 0.40f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    // -------- Additional (minimal) --------

    public static ImageIcon play(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // A right-pointing triangle inside a 20% margin, with its tip at mid-height on the
            // right.
            float pad = s * 0.20f;
            Path2D tri = new Path2D.Float();
            tri.moveTo(pad, pad);
            tri.lineTo(s - pad, s / 2f);
            tri.lineTo(pad, s - pad);
            tri.closePath();
            g.setColor(color);
            g.fill(tri);
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon caretDown(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // The same triangle as play, rotated to point down: flat top edge, apex at the bottom
            // centre.
            float pad = s * 0.20f;
            Path2D tri = new Path2D.Float();
            tri.moveTo(pad, pad);
            tri.lineTo(s - pad, pad);
            tri.lineTo(s / 2f, s - pad);
            tri.closePath();
            g.setColor(color);
            g.fill(tri);
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon check(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            float pad = s * 0.10f;
            float w = s - 2 * pad;
            float h = s - 2 * pad;
            float arc = s * 0.12f;
            g.setColor(color);
            // The box uses the same padding, arc and stroke as square, so the checked and empty
            // boxes line up when swapped.
            g.setStroke(new BasicStroke(Math.max(1f, s * 0.08f)));
            g.draw(new RoundRectangle2D.Float(pad, pad, w, h, arc, arc));
            Path2D tick = new Path2D.Float();
            tick.moveTo(pad + w * 0.20f, pad + h * 0.55f);
            tick.lineTo(pad + w * 0.45f, pad + h * 0.78f);
            tick.lineTo(pad + w * 0.82f, pad + h * 0.25f);
            // The tick uses a thicker, round-capped stroke than the box, at least 1.4 pixels.
            g.setStroke(new BasicStroke(Math.max(1.4f, s * 0.12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(tick);
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    /**
     * Empty rounded square.
     */
    public static ImageIcon square(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // Keep this geometry in step with check, which draws the same box.
            float pad = s * 0.10f;
            float w = s - 2 * pad;
            float h = s - 2 * pad;
            float arc = s * 0.12f;
            g.setColor(color);
            g.setStroke(new BasicStroke(Math.max(1f, s * 0.08f)));
            g.draw(new RoundRectangle2D.Float(pad, pad, w, h, arc, arc));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon dot(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            float s = size;
            // r is used as a diameter: the circle is 30% of the size wide and centred. At size 20
            // it spans 7 to 13.
            float r = s * 0.30f;
            g.setColor(color);
            g.fill(new Ellipse2D.Float((s - r) / 2f, (s - r) / 2f, r, r));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    /**
     * Draws onto a caller's Graphics2D and leaves its colour and stroke changed. eye2 and eyeOff
     * both call it.
     */
    private static void drawEye(Graphics2D g, int size, Color color) {
        float s = size;
        g.setColor(color);
        g.setStroke(new BasicStroke(Math.max(1f, s * 0.09f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        GeneralPath eye = new GeneralPath();
        eye.moveTo(s * 0.08f, s * 0.50f);
        // Two quadratic curves share endpoints at 8% and 92% of the width. Their control points at
        // 12% and 88% of the height bulge up and down symmetrically, giving an almond shape.
        eye.quadTo(s * 0.50f, s * 0.12f, s * 0.92f, s * 0.50f);
        eye.quadTo(s * 0.50f, s * 0.88f, s * 0.08f, s * 0.50f);
        eye.closePath();
        g.draw(eye);
        // The pupil radius is 15% of the size, centred in the outline.
        float pr = s * 0.15f;
        g.fill(new Ellipse2D.Float(s * 0.50f - pr, s * 0.50f - pr, pr * 2, pr * 2));
    }

    public static ImageIcon eye2(int size, Color color) {
        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            // Only wraps drawEye in the usual allocate, draw, dispose and wrap steps.
            drawEye(g, size, color);
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    public static ImageIcon eyeOff(int size, Color color) {

        BufferedImage img = newImage(size);
        Graphics2D g = createGraphics(img);
        try {
            // Draws the whole eye first; the slash is cut through it afterwards.
            float s = size;
            drawEye(g, size, color);
            // A band 20% of the size wide is stroked with the Clear composite, erasing the eye
            // along the diagonal. The default square caps also clear half the width past each end.
            g.setStroke(new BasicStroke(Math.max(1f, s * 0.20f)));
            g.setComposite(AlphaComposite.Clear);
            g.draw(new Line2D.Float(s * 0.18f, s * 0.82f, s * 0.82f, s * 0.18f));
            g.setComposite(AlphaComposite.SrcOver);
            // After restoring SrcOver, a thinner slash at half the band's width is drawn along
            // nearly the same diagonal. This leaves a transparent gap on each side, separating it
            // from the eye.
            g.setColor(color);
            g.setStroke(new BasicStroke(Math.max(1f, s * 0.10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new Line2D.Float(s * 0.20f, s * 0.80f, s * 0.80f, s * 0.20f));
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

    // -------- Infrastructure --------

    private static BufferedImage newImage(int size) {
        // TYPE_INT_ARGB starts with every pixel fully transparent, so only what is drawn shows.
        // BufferedImage rejects a size of zero or less with an IllegalArgumentException.
        return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }

    private static Graphics2D createGraphics(BufferedImage img) {
        // Antialiasing and quality rendering smooth the fractional shapes. STROKE_PURE keeps
        // stroke geometry at its exact fractional coordinates instead of snapping it to pixels.
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g;
    }

    /**
     * Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2. It is used wherever the
     * integer drawLine, drawOval or fillOval overloads need whole-pixel coordinates.
     */
    private static int round(float value) {
        return Math.round(value);
    }
}
