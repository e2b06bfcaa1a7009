/*
 * Holds two package-visible tables of eight int constants each for other code in this package to
 * read; nothing here computes or changes them.
 */
package app.archive;

abstract class ConstantTables {

    /**
     * The final modifier fixes only the array reference, so elements can still be written by any
     * class in the package.
     */
    static final int[] primaryTable = {
            -46197448,
            -121718898,
            1659980901,
            713924610,
            -1571841007,
            632272189,
            1598274433,
            561989468,
    };
    static final int[] secondaryTable = {
            1247497394,
            354823200,
            1822059876,
            -1311330344,
            292609296,
            1663290479,
            1418456293,
            110825549,
    };
}
