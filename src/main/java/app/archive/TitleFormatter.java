package app.archive;

// Turns a name like "name-d2.tag" into "name (d2.tag)"; trims the input and returns
// null for null or blank input.
abstract public class TitleFormatter {

    public static String formatDisplayName(String fileName) {
        if (fileName == null) return null;
        String name = fileName.trim();
        if (name.isEmpty()) return null;
        int i = name.indexOf("-d2.");
        // A missing marker, or one at the very start, leaves the trimmed name unchanged.
        if (i <= 0) return name;
        // Uses the first "-d2." and drops the dash: "a-b-d2.x" becomes "a-b (d2.x)".
        return name.substring(0, i) + " (" + name.substring(i + 1) + ")";
    }
}
