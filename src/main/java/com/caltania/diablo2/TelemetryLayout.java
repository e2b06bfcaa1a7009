package com.caltania.diablo2;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Arma el aviso de envío de datos (el panel y los dos botones) a partir de
 * los textos telemetry_*.
 */
abstract class TelemetryLayout {
    /** Llaves de texto que usa el aviso. */
    static final String[] TELEMETRY_KEYS = {
        "telemetry_title",
        "telemetry_intro",
        "telemetry_in",
        "telemetry_in_points",
        "telemetry_out",
        "telemetry_out_points",
        "telemetry_footer",
        "telemetry_yes",
        "telemetry_no",
    };

    /** Hay que preguntar si está soportado y todavía no hay respuesta guardada. */
    static boolean needsTelemetryPrompt(boolean supported, Map settings) {
        // Any value that is not a Boolean, whether missing or of another type, counts as
        // unanswered.
        return supported && !(settings.get("telemetry") instanceof Boolean);
    }

    /** Lugar de los botones: justo debajo de la imagen centrada, 40 de alto. */
    static int[] computeButtonBounds(ImageFactory.PixelGrid button, int bottom) {
        int[] base = computeCenteredBounds(button, bottom);
        // Result is {x, y, w, h}. Example: an image 100 high gives y = 10 + 100 + 2 = 112.
        return new int[] {base[0], base[1] + base[3] + 2, base[2], 40};
    }

    /** Centra la imagen a lo ancho, a 10 del borde de arriba. */
    static int[] computeCenteredBounds(ImageFactory.PixelGrid image, int bottom) {
        int width = image.width;
        // bottom is the width being centered in. Example: bottom 640 with an image 200 wide gives
        // x = 220.
        return new int[] {(bottom - width) / 2, 10, width, image.height};
    }

    /** Botón "sí" sobre su marco; seleccionado usa el marco alterno y corre el texto un píxel. */
    static ImageFactory.PixelGrid buildYesButton(ChoiceScreen.Resources2 res, Function strings, boolean selected) {
        // With no altFrame, the selected button uses defaultFrame and only the one-pixel text
        // shift marks it.
        ImageFactory.PixelGrid background = selected && res.altFrame != null ? res.altFrame : res.defaultFrame;
        ChoiceScreen.Canvas2 canvas = new ChoiceScreen.Canvas2(background.width, background.height);
        canvas.drawImage(background, 0, 0);
        String text = (String) strings.apply("telemetry_yes");
        ImageFactory.PixelGrid mask = res.table.render(text, 0x696969);
        canvas.drawImage(mask, (background.width - mask.width) / 2 + (selected ? 1 : 0), (background.height - mask.height) / 2 + 1 + (selected ? 1 : 0));
        return canvas.toBitmap();
    }

    /**
     * Botón "no": solo el texto, dorado si está seleccionado.
     */
    static ImageFactory.PixelGrid buildNoButton(ChoiceScreen.Resources2 res, Function strings, boolean selected) {
        return res.panel.render((String) strings.apply("telemetry_no"), selected ? 0xC8B074 : 0xD2CEC6);
    }

    static ImageFactory.PixelGrid buildPanel(ChoiceScreen.Resources2 res, Function strings, int width) {
        String title = (String) strings.apply("telemetry_title");
        // The small font is used only when the title does not fit on one line in the large font.
        // Either way it is still wrapped.
        ImageFactory heading = res.largeFont.textWidth(title) <= width - 24 ? res.largeFont : res.smallFont;
        List<String> head = heading.wrap(title, width - 24);
        int y = (head.size() - 1) * 24;
        List<String> intro = res.list.wrap((String) strings.apply("telemetry_intro"), width - 24);
        String[][] sections = {
            {(String) strings.apply("telemetry_in"), (String) strings.apply("telemetry_in_points")},
            {(String) strings.apply("telemetry_out"), (String) strings.apply("telemetry_out_points")}
        };
        int[] heights = new int[2];
        // Each box is 14 per wrapped line plus 40. Example: 3 lines give 82.
        for (int i = 0; i < 2; i++) heights[i] = countWrappedLines(res.list, sections[i][1], width - 48) * 14 + 40;
        List<String> foot = res.list.wrap((String) strings.apply("telemetry_footer"), width - 24);
        y += 48;
        // el alto total se mide antes de dibujar
        int panelHeight = intro.size() * 13 + y + 8 + heights[0] + 8 + heights[1] + 12 + foot.size() * 13 + 12;
        ChoiceScreen.Canvas2 canvas = new ChoiceScreen.Canvas2(width, panelHeight);
        for (int i = 0; i < head.size(); i++)
            canvas.drawText(heading, head.get(i), 0xC8B074, 12, (heading == res.largeFont ? 12 : 16) + i * 24);
        for (String line : intro) {
            canvas.drawText(res.list, line, 0xA0A0A0, 12, y);
            y += 13;
        }
        y += 8;
        for (int s = 0; s < 2; s++) {
            String[] row = sections[s];
            int height = heights[s];
            canvas.fillRect(12, y, width - 24, height, 0xC0000000);
            ImageFactory.PixelGrid border = res.overlay;
            if (border != null) {
                int[] frame = AssetStore.tileFrame(border, 4, width - 24, height);
                for (int i = 0; i < frame.length; i++) frame[i] = AssetStore.shadeColor(frame[i], 0);
                canvas.drawImage(new ImageFactory.PixelGrid(width - 24, height, frame), 12, y);
            } else {
                canvas.fillRect(12, y, width - 24, 1, 0xFF5A4A30);
                canvas.fillRect(12, y + height - 1, width - 24, 1, 0xFF5A4A30);
                canvas.fillRect(12, y, 1, height, 0xFF5A4A30);
                // width - 13 is the last column of a box that starts at 12 and is width - 24 wide.
                canvas.fillRect(width - 13, y, 1, height, 0xFF5A4A30);
            }
            canvas.drawText(res.panel, row[0], 0xC8B074, 24, y + 9);
            int lineY = y + 30;
            // drawList wraps to width - 48 minus the "- " width. countWrappedLines must use the
            // same width, or the text overflows the box height set above.
            for (String line : ChoiceScreen.splitLines(row[1])) lineY = drawList(canvas, res.list, line, 0xD2CEC6, 24, lineY, width - 48);
            y += height + 8;
        }
        int footY = y + 4;
        for (String line : foot) {
            canvas.drawText(res.list, line, 0x808080, 12, footY);
            footY += 13;
        }
        return canvas.toBitmap();
    }

    /** Dibuja un ítem con "- " y las líneas siguientes con sangría; devuelve la y de abajo. */
    private static int drawList(ChoiceScreen.Canvas2 canvas, ImageFactory font, String text, int color, int x, int y, int bottom) {
        int mark = font.textWidth("- ");
        List<String> wrapped = font.wrap(text, bottom - mark);
        canvas.drawText(font, "- ", color, x, y);
        for (int i = 0; i < wrapped.size(); i++) canvas.drawText(font, wrapped.get(i), color, x + mark, y + i * 14);
        return y + wrapped.size() * 14;
    }

    /** Cuenta las líneas de los ítems de una sección ya cortados al ancho. */
    private static int countWrappedLines(ImageFactory font, String text, int maxWidth) {
        int total = 0;
        // Every item line is wrapped separately, the same way drawList does it.
        for (String line : ChoiceScreen.splitLines(text)) total += font.wrap(line, maxWidth - font.textWidth("- ")).size();
        return total;
    }
}
