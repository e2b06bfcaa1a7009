package com.caltania.diablo2;

import java.util.Locale;

/**
 * Formats a device/game snapshot as a multi-line German report and parses
 * "Pss:" values.
 */
public abstract class DeviceInfoFormatter {
    /** A snapshot of the device/game state. Unavailable numbers stay negative; text may be null. */
    public static final class DeviceInfo {
        public String brand;
        public String model;
        public String androidVersion;
        public int apiLevel = -1;
        public String socVendor;
        public String socModel;
        public String hardware;
        public String gpuName;
        public int vulkanVersion = -1;
        public long totalRam = -1;
        public long freeRam = -1;
        public boolean lowMemory;
        /** Guest memory in bytes; -1 if no game runs. */
        public long guestRss = -1;
        /** App memory in bytes; negative if unknown. */
        public long appRss = -1;
        public int guestProcessCount;
        /** True when the game memory figures are PSS, false when they are an RSS sum. */
        public boolean pssMode;
    }

    /**
     * "unknown" in any case counts as blank, so it prints as "?".
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty() || value.equalsIgnoreCase("unknown");
    }

    /** Formats a byte count as a short human-readable string (MB under 1 GB, otherwise GB). */
    static String formatMemory(long bytes) {
        // Example: 512 MiB gives "512 MB", 1536 MiB gives "1.5 GB". Locale.ROOT keeps the dot as
        // decimal separator.
        if (bytes < 0) return "?";
        double megabytes = bytes / (1024.0 * 1024.0);
        // Values from 1023.5 MiB round to "1024 MB" instead of switching units.
        if (megabytes < 1024.0) return Math.round(megabytes) + " MB";
        return String.format(Locale.ROOT, "%.1f GB", megabytes / 1024.0);
    }

    /** Builds the multi-line German device/game report (trailing newline on each line). */
    public static String buildReport(DeviceInfo info) {
        StringBuilder out = new StringBuilder();

        String device = joinDevice(info.brand, info.model);
        out.append("Gerät ").append(valueOrUnknown(device))
                .append(", Android ").append(valueOrUnknown(info.androidVersion));
        if (info.apiLevel > 0) {
            out.append(" (API ").append(info.apiLevel).append(')');
        }
        out.append('\n');

        String socName = joinDevice(info.socVendor, info.socModel);
        out.append("SoC ").append(valueOrUnknown(socName));
        // Hardware is shown only when set and not equal, ignoring case, to the SoC model.
        if (!isBlank(info.hardware) && !info.hardware.equalsIgnoreCase(info.socModel == null ? "" : info.socModel)) {
            out.append(" (Hardware ").append(info.hardware).append(')');
        }
        out.append('\n');

        out.append("GPU ").append(valueOrUnknown(info.gpuName))
                .append(", Vulkan ").append(formatVulkanVersion(info.vulkanVersion)).append('\n');

        out.append("RAM ").append(formatMemory(info.totalRam)).append(" gesamt, ")
                .append(formatMemory(info.freeRam)).append(" frei");
        // The low-memory mark is printed only when total RAM is known.
        if (info.totalRam > 0) {
            out.append(info.lowMemory ? " (knapp)" : " (nicht knapp)");
        }
        out.append('\n');

        if (info.guestRss >= 0) {
            // Unknown app memory counts as zero in the total but still prints "?" after "App".
            long app = Math.max(0, info.appRss);
            out.append("RAM Spiel ").append(formatMemory(info.guestRss + app))
                    .append(info.pssMode ? " PSS" : " RSS-Summe")
                    .append(" (Gast ").append(formatMemory(info.guestRss)).append(" in ")
                    .append(info.guestProcessCount).append(info.guestProcessCount == 1 ? " Prozess" : " Prozessen")
                    .append(", App ").append(formatMemory(info.appRss)).append(")\n");
        } else {
            out.append("RAM Spiel: kein Spiel läuft\n");
        }
        return out.toString();
    }

    /** Joins a vendor and a model name, collapsing duplicates where the model already starts with the vendor. */
    private static String joinDevice(String brand, String model) {
        // Example: "Google" and "Pixel 7" give "Google Pixel 7"; "Samsung" and "samsung SM-X" give
        // just the model.
        if (isBlank(brand)) return isBlank(model) ? "" : model.trim();
        if (isBlank(model)) return brand.trim();
        return model.trim().regionMatches(true, 0, brand.trim(), 0, brand.trim().length())
                ? model.trim() : brand.trim() + " " + model.trim();
    }

    /**
     * Parses the first "Pss:" line (a value in kB) and returns it in bytes,
     * or -1 if absent/unparseable.
     */
    public static long parsePssKb(String meminfoOutput) {
        if (meminfoOutput == null) return -1;
        // Only the first line starting with "Pss:" counts; if it fails to parse, later lines are
        // not tried. Example: "Pss:   2048 kB" gives 2097152.
        for (String line : meminfoOutput.split("\n")) {
            if (!line.startsWith("Pss:")) continue;
            String[] parts = line.substring(4).trim().split("\\s+");
            try { return Long.parseLong(parts[0]) * 1024L; } catch (RuntimeException ignored) {}
            break;
        }
        return -1;
    }

    private static String valueOrUnknown(String value) {
        return isBlank(value) ? "?" : value.trim();
    }

    /** Decodes a packed Vulkan version into major.minor.patch; "?" if unknown, "keins" if none. */
    static String formatVulkanVersion(int vulkanVersion) {
        if (vulkanVersion < 0) return "?";
        if (vulkanVersion == 0) return "keins";
        // Major sits in bits 22-31, minor in 12-21, patch in 0-11; 4206592 decodes to "1.3.0".
        return (vulkanVersion >>> 22) + "." + ((vulkanVersion >> 12) & 0x3FF) + "." + (vulkanVersion & 0xFFF);
    }
}
