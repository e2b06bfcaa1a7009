package app.util;

/**
 * Quotes one argument for the command lines that ProcessControl.launch splits. Backslashes stay as
 * they are, so Windows paths pass unchanged.
 */
public abstract class ShellEscaper {
    public static String escape(String value) {
        // Plain words pass as they are; anything else is put in double quotes, with inner quotes
        // written as \". Trailing backslashes follow the closing quote, where they stay as they are.
        if (!value.isEmpty() && value.matches("[A-Za-z0-9_./:\\\\+,=-]+")) {
            return value;
        }
        return "\"" + value.replace("\"", "\\\"").replaceFirst("(\\\\*)$", "\"$1");
    }
}
