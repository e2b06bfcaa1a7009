package app.input;

/**
 * A cursor made by CreateGlyphCursor; the view draws no cursor, so it carries only its id.
 */
public class CursorResource extends XResource {
    public CursorResource(int id) {
        super(id);
    }
}
