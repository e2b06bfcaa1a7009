package com.caltania.diablo2;

/** Focus slot tables and initial focus choices for the input boxes. */
abstract class FocusPolicy{
/** Focus slots for box kind {@code k}, in display order. */
static int[]slotsFor(int k){
switch(k){
case 1:
case 4:
// Kinds 1 and 4 share this table.
return new int[]{1,1,2,2,3,4};
case 2:
return new int[]{1,5,2,2,3,4};
case 3:
return new int[]{1,3,3,4};
case 5:
return new int[]{5,8,2,9};
case 6:
return new int[]{1,6,4,7};
default:
return new int[]{3,4};
}
}

/** Focus slot picked for {@code code} in a box of {@code kind}; 0 when none applies. */
static int pick(int code,int kind){
    // For kind 6, code 6 maps to 4, code 5 to 0, and every other code to 1.
    if(kind==6){
        if(code==6)return 4;
        return code!=5?1:0;
    }
    switch(code){
        case 6:
            return 1;
        case 8:
            // Code 8 gives slot 2 for kinds 1, 2, 4 and 5, and slot 1 otherwise.
            return kind==1||kind==4||kind==2||kind==5?2:1;
        case 11:
            return 3;
        default:
            return 0;
    }
}
}
