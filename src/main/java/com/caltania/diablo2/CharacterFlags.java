package com.caltania.diablo2;

 abstract class CharacterFlags
{
    /* Bits, die einen Charakter sperren. */
    private static final long problemFlags = 0x6000004L;
     static final long nonProblemFlags = 0x200;
     static boolean isFlagUnset( long flags )
    {
        return ( flags & 0x02 ) == 0;
    }

     /**
      * Only bits in problemFlags block here, while resolveStatus reacts to every bit except
      * nonProblemFlags.
      */
     static boolean hasNoBlockingFlags( long flags, boolean dead )
    {
        return ( flags & problemFlags ) == 0 && !dead;
    }

    /** 1, wenn ausser nonProblemFlags ein Bit gesetzt oder der Charakter tot
        ist; sonst 2 bei expansion, 0 sonst. Bei hardcore immer 0. */
     static int resolveStatus( long flags, boolean dead,
            boolean expansion, boolean hardcore )
    {
        // Hardcore comes first, so even a dead hardcore character gives 0. Flags 0x200 with
        // expansion give 2, and 0x201 gives 1.
        if ( hardcore )
            return 0;
        if ( ( flags & ~nonProblemFlags ) == 0 && !dead )
            return expansion ? 2 : 0;
        return 1;
    }
}
