package com.caltania.diablo2;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GPU / support classifier from ABI, page size, GPU vendor and Adreno model.
 * Pure Java, no Android dependencies.
 */
public abstract class GpuSupportChecker {

    /** Adreno models on the Turnip list, ascending for binary search. */
    static final int[] TURNIP_BROKEN_ADRENO = {
        605, 608, 610, 612, 613, 615, 616, 618, 619, 620, 621, 623, 630,
        640, 643, 644, 650, 660, 663, 680, 690,
        702, 704, 710, 720, 722, 725, 730, 735, 740, 750,
        810, 812, 825, 829, 830, 840
    };

    /** Adreno models classified as SUPPORTED, ascending for binary search. */
    static final int[] NEWER_GEN_ADRENO = {
        710, 720, 722, 725, 730, 735, 740, 750, 810, 812, 825, 829, 830, 840
    };

    /**
     * The pattern allows up to 12 non-digits between "adreno" and the number, and the number must
     * not be followed by another digit. "Adreno (TM) 740" yields 740, while a run of five or more
     * digits is not taken.
     */
    private static final Pattern ADRENO_MODEL_PATTERN =
        Pattern.compile("adreno\\D{0,12}?(\\d{3,4})(?!\\d)", Pattern.CASE_INSENSITIVE);

    /** The Adreno model number found in the text, or 0 if there is none. */
    public static int parseAdrenoModel(String rendererText) {
        if (rendererText == null) return 0;
        Matcher matcher = ADRENO_MODEL_PATTERN.matcher(rendererText);
        // The group is at most 4 digits, so parseInt cannot overflow.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * Unsupported ABI or a known page size other than 4096 rules the device out. An Adreno
     * model is classified by {@link #classifyAdreno}, but without the last flag anything not
     * unsupported becomes UNTESTED / NO_KGSL. Other Qualcomm GPUs are UNTESTED, the rest
     * UNSUPPORTED.
     */
    public static GpuSupportResult evaluateSupport(boolean isSupported, long pageSize, String envEmuName, String gpuEchoes, boolean emuDisabled) {
        if (!isSupported) return new GpuSupportResult(SupportLevel.UNSUPPORTED, SupportReason.ABI, 0);
        // A page size of 0 or below counts as unknown and does not rule the device out.
        if (pageSize > 0 && pageSize != 4096) return new GpuSupportResult(SupportLevel.UNSUPPORTED, SupportReason.PAGES, 0);
        String gpuLower = envEmuName == null ? "" : envEmuName.toLowerCase(Locale.ROOT);
        int adrenoModel = parseAdrenoModel(gpuEchoes == null ? "" : gpuEchoes);
        // With the last flag set, a device with no vendor match and no model is still treated as
        // Qualcomm, giving UNTESTED instead of UNSUPPORTED.
        boolean isAdreno = emuDisabled || gpuLower.contains("qualcomm") || adrenoModel > 0;
        if (adrenoModel > 0) {
            GpuSupportResult classified = classifyAdreno(adrenoModel);
            // With the flag clear, both SUPPORTED and UNTESTED models become NO_KGSL; only
            // ADRENO_OLD passes through unchanged.
            if (!emuDisabled && classified.level != SupportLevel.UNSUPPORTED) {
                return new GpuSupportResult(SupportLevel.UNTESTED, SupportReason.NO_KGSL, adrenoModel);
            }
            return classified;
        }
        if (isAdreno) return new GpuSupportResult(SupportLevel.UNTESTED, SupportReason.UNKNOWN_QUALCOMM, 0);
        return new GpuSupportResult(SupportLevel.UNSUPPORTED, SupportReason.GPU, 0);
    }

    /** Below 600 unsupported; 6xx, 900+ and unlisted 7xx/8xx untested; listed models supported. */
    public static GpuSupportResult classifyAdreno(int adrenoModel) {
        // Examples: 540 is UNSUPPORTED, 650 is UNTESTED, 715 is ADRENO_UNLISTED and 730 is
        // SUPPORTED.
        if (adrenoModel < 600) return new GpuSupportResult(SupportLevel.UNSUPPORTED, SupportReason.ADRENO_OLD, adrenoModel);
        if (adrenoModel < 700) return new GpuSupportResult(SupportLevel.UNTESTED, SupportReason.ADRENO_6XX, adrenoModel);
        if (adrenoModel >= 900) return new GpuSupportResult(SupportLevel.UNTESTED, SupportReason.ADRENO_NEW, adrenoModel);
        // binarySearch needs NEWER_GEN_ADRENO sorted ascending, so new entries must keep that
        // order.
        if (Arrays.binarySearch(NEWER_GEN_ADRENO, adrenoModel) >= 0) {
            return new GpuSupportResult(SupportLevel.SUPPORTED, SupportReason.OK, adrenoModel);
        }
        return new GpuSupportResult(SupportLevel.UNTESTED, SupportReason.ADRENO_UNLISTED, adrenoModel);
    }

    public static boolean isTurnipListed(int adrenoModel) {
        // TURNIP_BROKEN_ADRENO must stay sorted ascending, or this lookup gives wrong answers.
        return Arrays.binarySearch(TURNIP_BROKEN_ADRENO, adrenoModel) >= 0;
    }

    public static final class GpuSupportResult {
        public final SupportLevel level;
        public final SupportReason reason;

        /** 0 = no Adreno model. */
        public final int adrenoModel;
        GpuSupportResult(SupportLevel level, SupportReason reason, int adrenoModel) {
            this.level = level; this.reason = reason; this.adrenoModel = adrenoModel;
        }

        @Override public String toString() {
            return level + " " + reason + (adrenoModel > 0
                ? " adreno " + adrenoModel + " turnip " + GpuSupportChecker.isTurnipListed(adrenoModel) : "");
        }
    }

    public enum SupportLevel {
        SUPPORTED,
        UNTESTED,
        UNSUPPORTED
    }

    public enum SupportReason {
        OK,
        ABI,
        PAGES,
        ADRENO_6XX,
        ADRENO_NEW,
        ADRENO_OLD,
        ADRENO_UNLISTED,
        NO_KGSL,
        UNKNOWN_QUALCOMM,
        GPU
    }
}
