/*
 * Holds a pause shown on arrival until the player either plays on at the place or takes the
 * labelled way-out button. start arms it and keeps only the lowest flag bit, and isActive needs
 * that bit, so flags without it never show the prompt. Pad presses pass through resolveAction and
 * taps through updateHover then onTap, and both end in apply, where only the way-out choice is
 * reported to the host. drawLabel lays out the button rectangle that hitZone tests and starts the
 * 600 ms window in which input is ignored.
 */
package com.caltania.diablo2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.archive.DebugLog;

/** Arrival pause: tapping anywhere plays on at the place; the labelled button, offered when bit 1
 * of the start flags is set, takes the way back to town. */
final class ResumePrompt{
static final int REASON_PLAY=1;
static final int REASON_WAY_OUT=2;
interface Host{
    void notifyChoice(int reason);
    String getLabel(int kind);
}
private final Host host;
private boolean active;
private int flags;
private long startTime,firstTapTime;
private int hoverZone=0;
private boolean resolved;
private int choice=0;
final RectF button=new RectF();
private final Paint paint=new Paint();
ResumePrompt(Host host){this.host=host;}

boolean isActive(){return active&&flags!=0&&!resolved;}
void start(int flags,long now){
    active=true;
    this.resolved=false;
    choice=0;
    this.flags=flags&1;
    startTime=now;
    firstTapTime=0;
    hoverZone=0;
    // Clears the previous button so nothing can hit it before drawLabel lays it out again.
    button.set(0,0,0,0);
    DebugLog.log("resume: arrival pause, "+(this.flags==0?"plain":"tap plays on, line back to town"));
}
boolean allowsExit(int reason){
    return reason==REASON_PLAY||reason==REASON_WAY_OUT&&(flags&1)!=0;
}
/** Resolves the prompt with {@code reason}; returns whether anything resolved. */
boolean apply(int reason,String source){
    // Playing on resolves even when the prompt is inactive, and the host gets no notification for
    // it.
    if(reason==REASON_PLAY){
        if(isActive())DebugLog.log("resume: play on at the place ("+source+")");
        resolved=true;
        choice=REASON_PLAY;
        return true;
    }
    if(isActive()&&allowsExit(reason)){
        resolved=true;
        choice=reason;
        DebugLog.log("resume: way out to town ("+source+")");
        host.notifyChoice(REASON_WAY_OUT);
        return true;
    }
    return false;
}
boolean isWayOut(){return choice==REASON_WAY_OUT;}
int resolveAction(int button,long now){
    // While inactive, buttons 0 and 7 still map to playing on; other buttons do nothing.
    if(!isActive())return button==0||button==7?REASON_PLAY:0;
    if(isWithinGrace(now))return 0;
    if(button==0||button==7)return REASON_PLAY;
    if(button==1)return REASON_WAY_OUT;
    return 0;
}
boolean onPadPress(int keyCode,long now){return apply(resolveAction(keyCode,now),"pad");}
boolean isWithinGrace(long now){
    if(!isActive())return false;
    // The window counts from the first draw, or from start if nothing has been drawn: a first draw
    // at 1000 ignores input until 1600.
    long base=firstTapTime!=0?firstTapTime:startTime;
    return now<base+600L;
}
int hitZone(float x,float y,long now){
    if(!isActive())return REASON_PLAY;
    if(isWithinGrace(now))return 0;
    return button.contains(x,y)?REASON_WAY_OUT:REASON_PLAY;
}
/** While active, the answer lands only when the tap ends in the zone where it started.
 * Returns whether the answer landed. */
boolean onTap(float x,float y,long now){
    int priorZone=hoverZone;
    int zone=hitZone(x,y,now);
    hoverZone=0;
    // While active, the answer lands only if updateHover recorded a zone and the tap ends in that
    // same zone: hovering on the button (2) and releasing outside it (1) does nothing. hoverZone
    // is cleared on every tap.
    if(isActive()&&(priorZone==0||zone!=priorZone))return false;
    return apply(zone,"tap");
}
void updateHover(float x,float y,long now){
    int zone=hitZone(x,y,now);
    hoverZone=!isActive()?0:zone;
}
/** The labelled button takes the way out; tapping anywhere else plays on. */
void drawLabel(Canvas canvas,HudRenderer renderer,float cx,float top,float textSize,float density,boolean showButtonHint,long now){
    if(!isActive())return;
    // Only the first draw sets the time, so later frames do not restart the window.
    if(firstTapTime==0)firstTapTime=now;
    String label=host.getLabel(0)+(showButtonHint?" (B)":"");
    boolean hot=hoverZone==REASON_WAY_OUT;
    if(renderer!=null){
        layoutRect(cx,top,renderer.measureLargeText(label)*textSize,textSize,density);
        if(hot)renderer.drawTextBoldTinted(canvas,label,cx,button.centerY(),textSize,9206350);
        else renderer.drawTextBold(canvas,label,cx,button.centerY(),textSize);
        return;
    }
    paint.setTextSize(14f*density);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(hot?-10859984:-3689609);
    layoutRect(cx,top,paint.measureText(label),textSize,density);
    canvas.drawText(label,cx,button.centerY()+5f*density,paint);
}
/**
 * Same value layoutRect uses for the button height, plus 4 density units; 0 while inactive.
 */
float measureWidth(float textSize,float density){return isActive()?Math.max(textSize*16f,48f*density)+density*4f:0;}
/**
 * resolved and choice are left as they are, so isWayOut still reports the last answer.
 */
void reset(){active=false;hoverZone=0;}
void layoutRect(float cx,float top,float textWidth,float textSize,float density){
    float height=Math.max(textSize*16f,48f*density);
    // Both sides are at least 48 density units, and the width pads the text by 24: density 2 and
    // text width 100 give a width of 148.
    float width=Math.max(textWidth+24f*density,48f*density);
    button.set(cx-width/2f,top,cx+width/2f,top+height);
}
}
