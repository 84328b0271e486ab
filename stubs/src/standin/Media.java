package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Placeholder media made in code for the stand-in web API server: one solid shape per image,
 * a colour per kind (avatar, cover, waveform), and a WAV tone for a mix's audio.
 */
final class Media {

    private Media() {
    }

    /** An avatar: an orange disc on a light grey square. */
    static byte[] avatarPng() {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = begin(img, new Color(0xEEEEEE));
        g.setColor(new Color(0xF28C28));
        g.fillOval(30, 30, 140, 140);
        return png(img, g);
    }

    /** A mix cover: a teal diamond on a dark square. */
    static byte[] coverPng() {
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = begin(img, new Color(0x202830));
        g.setColor(new Color(0x1FA2A8));
        g.fillPolygon(new int[]{200, 360, 200, 40}, new int[]{40, 200, 360, 200}, 4);
        return png(img, g);
    }

    /** A waveform mask: one white wave-shaped polygon on a transparent strip (the app tints it). */
    static byte[] waveformPng() {
        int w = 600, h = 100, mid = h / 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Polygon wave = new Polygon();
        for (int x = 0; x <= w; x += 4) {
            wave.addPoint(x, mid - amplitude(x, mid));
        }
        for (int x = w; x >= 0; x -= 4) {
            wave.addPoint(x, mid + amplitude(x, mid));
        }
        g.setColor(Color.WHITE);
        g.fillPolygon(wave);
        return png(img, g);
    }

    private static int amplitude(int x, int max) {
        double a = 0.55 + 0.25 * Math.sin(x / 37.0) + 0.2 * Math.sin(x / 9.0);
        return (int) Math.round(Math.max(0.1, Math.min(1.0, a)) * (max - 2));
    }

    /** A mono 8 kHz, 8-bit WAV of {@code seconds} of a sine tone at {@code hz}. */
    static byte[] toneWav(int seconds, double hz) {
        int rate = 8000, n = rate * Math.max(1, seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + n, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        le(out, 16, 4);
        le(out, 1, 2);        // PCM
        le(out, 1, 2);        // mono
        le(out, rate, 4);
        le(out, rate, 4);     // byte rate
        le(out, 1, 2);        // block align
        le(out, 8, 2);        // bits per sample
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, n, 4);
        for (int i = 0; i < n; i++) {
            out.write(128 + (int) Math.round(60 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xFF);
        }
    }

    private static Graphics2D begin(BufferedImage img, Color background) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return g;
    }

    private static byte[] png(BufferedImage img, Graphics2D g) {
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
