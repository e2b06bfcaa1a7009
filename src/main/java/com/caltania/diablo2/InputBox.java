/*
 * Runs one modal box centered on the host area, made either as a numeric entry with minus and plus
 * buttons whose value stays within min..max, or as a read-only progress display. Taps go through
 * hitTest, which returns a part number (1 minus, 2 plus, 3 field, 4 OK, 5 cancel, 6 box body, 7
 * outside); keys first highlight a part with setSelected, and handleKey acts only when the next
 * key matches it, while handleCommand acts at once. confirm and dismiss set done and call the
 * listener at most once between them. getHitRect, getRowY and draw share one origin, so drawn
 * parts and tap targets line up.
 */
package com.caltania.diablo2;

/** Centered input box; numeric boxes draw minus/plus buttons, keys and clicks move a selection highlight. */
final class InputBox{
/**
 * Panel width and height; every rectangle below is an offset from centerX and getRowY.
 */
private static final int PW=300,PH=156;
private static final int TEXT_MAX=24;
final boolean numeric;
final String prompt;
final String caption;
final int min, max;
private int value;
/**
 * When set, the next typed digit replaces the value instead of being appended: value 5 with dirty
 * set, typing 3 gives 3, then typing 7 gives 37.
 */
private boolean dirty;
private int selected=0;          // 0 none, 1 minus, 2 plus, 4 ok, 5 cancel
interface Listener{void onConfirm(int value,String text);void cancel();}
private final Listener listener;
private final StringBuilder text=new StringBuilder();
private boolean done;
private boolean readOnly;
/**
 * Used only by progress boxes; createProgress keeps total at least 1.
 */
private int progress,total;
private String note;
/**
 * Lifts the box upward from center; getRowY never lets the top go above 0.
 */
private int offset;
private String okLabel="OK", cancelLabel="";
/**
 * Integer division: a 1000-wide host gives a left edge of 350.
 */
static int centerX(int hostW){return(hostW-PW)/2;}
static int centerY(int hostH){return(hostH-PH)/2;}

private int clampValue(int v){return Math.max(min,Math.min(max,v));}
private InputBox(boolean numeric,String prompt,String caption,int min,int max,int value,String text,Listener l){
// Raising max to min keeps clampValue's range non-empty: min 5 with max 2 pins every value to 5.
this.numeric=numeric;this.prompt=prompt;this.caption=caption;this.min=min;this.max=Math.max(min,max);this.value=clampValue(value);dirty=true;listener=l;
// Initial text is cut to TEXT_MAX characters, the same cap typeChar enforces.
if(text!=null)this.text.append(text.length()>TEXT_MAX?text.substring(0,TEXT_MAX):text);
}
/**
 * A read-only box never shows a selection, and any key outside 1, 2, 4 and 5 clears it.
 */
void setSelected(int key){selected=readOnly?0:(key==1||key==2||key==4||key==5)?key:0;}
static InputBox createProgress(String caption,String status,int total){
InputBox b=new InputBox(false,caption,status,0,0,0,"",null);
b.readOnly=true;b.total=Math.max(1,total);return b;}
static InputBox createNumeric(String prompt,String caption,int min,int max,int value,Listener l){
return new InputBox(true,prompt,caption,min,max,value,null,l);}
/**
 * Progress is held within 0..total.
 */
void setProgress(int done){progress=Math.max(0,Math.min(total,done));}
int[] getHitRect(int part,int hostW,int hostH){
int left=centerX(hostW),top=getRowY(hostH);
// A progress box exposes only the field rectangle; the minus and plus parts exist only for numeric
// boxes. Each rectangle is {x, y, width, height}.
if(readOnly&&part!=3)return null;
switch(part){
case 1:return numeric?new int[]{left+27,top+47,32,32}:null;
case 2:return numeric?new int[]{left+240,top+47,32,32}:null;
case 3:return new int[]{left+65,top+50,169,26};
case 4:return new int[]{left+14,top+108,128,35};
case 5:return new int[]{left+158,top+108,128,35};
default:return null;}
}
InputBox setNote(String note){this.note=note;return this;}
String getNote(){return note;}
InputBox setLabels(String ok,String cancel){
if(ok!=null)okLabel=ok;
if(cancel!=null)cancelLabel=cancel;
return this;
}
String getOkLabel(){return okLabel;}
String getCancelLabel(){return cancelLabel;}
void setOffset(int y){offset=Math.max(0,y);}
int getRowY(int hostH){return Math.max(0,centerY(hostH)-offset);}
/**
 * How far the box bottom reaches past overlayH minus 4: host height 600 puts the bottom at
 * 222+156=378, so overlay height 300 gives 378-296=82. NaN gives 0.
 */
static int measureHeight(float overlayH,int hostH){
if(Float.isNaN(overlayH))return 0;
return Math.max(0,(int)Math.ceil(centerY(hostH)+PH-(overlayH-4f)));}

/**
 * The distance is the sum of each axis's gap outside a rectangle (0 inside it); a part counts only
 * if both gaps are within touchSlop, and on a tie the lower part number wins. A read-only box
 * skips the loop and only reports 6 or 7.
 */
int hitTest(float px,float py,int hostW,int hostH,float touchSlop){
// Pick the nearest part within touch distance of the tap.
int best=0;float bd=Float.MAX_VALUE;
for(int part=1;part<=5&&!readOnly;part++){
int[]r=getHitRect(part,hostW,hostH);if(r==null)continue;
float dx=Math.max(Math.max(r[0]-px,px-(r[0]+r[2])),0f);
float dy=Math.max(Math.max(r[1]-py,py-(r[1]+r[3])),0f);
if(dx>touchSlop||dy>touchSlop)continue;
float d=dx+dy;
if(d<bd){bd=d;best=part;}
}
if(best!=0)return best;
// No part hit: 6 inside the box body, 7 outside it.
int x=centerX(hostW),y=getRowY(hostH);
return px>=x&&px<x+PW&&py>=y&&py<y+PH?6:7;
}
/**
 * Commands 0 to 3 step the value by -1, +1, +10 and -10. A read-only box reports every command as
 * handled without acting.
 */
boolean handleCommand(int command){
if(readOnly)return true;
switch(command){
case 0:adjust(-1);return true;
case 1:adjust(1);return true;
case 2:adjust(10);return true;
case 3:adjust(-10);return true;
case 4:confirm();return true;
case 5:dismiss();return true;
default:return false;}
}
boolean handleKey(int k){
// The selection is used up by every key, including on read-only boxes.
int act=selected;selected=0;
if(readOnly)return false;
// Key 7 cancels whatever is selected.
if(k==7)return dismiss();
if(k!=act)return false;                      // key must match the prior selection to act
switch(k){
case 1:adjust(-1);return false;
case 2:adjust(1);return false;
case 4:return confirm();
case 5:return dismiss();
}
return false;
}
void adjust(int d){if(numeric&&!done){value=clampValue(value+d);dirty=true;}}
void typeChar(char c){
if(done||readOnly)return;
// Building the value in a long keeps a long digit run from overflowing before it is capped at max;
// min is not applied until confirm. With max 100 and value 12, typing 5 gives 125, stored as 100.
if(numeric){if(c<'0'||c>'9')return;long v=dirty?(c-'0'):value*10L+(c-'0');dirty=false;value=(int)Math.min(v,max);}
else if(c>=' '&&c!=127&&text.length()<TEXT_MAX)text.append(c);
}
void backspace(){
if(done||readOnly)return;
// Integer division drops the last digit (37 becomes 3) and clears dirty so the next digits append.
if(numeric){value=value/10;dirty=false;}
else if(text.length()>0)text.setLength(text.length()-1);
}
/**
 * Repeat calls after done return true without calling the listener again.
 */
boolean dismiss(){if(done)return true;if(readOnly)return false;done=true;if(listener!=null)listener.cancel();return true;}
boolean confirm(){
if(done)return true;
if(readOnly)return false;
// A text box with only blanks cannot be confirmed.
if(!numeric&&text.toString().trim().isEmpty())return false;
// Typed digits may sit below min, so the value is clamped again before it reaches the listener.
done=true;value=clampValue(value);if(listener!=null)listener.onConfirm(value,text.toString().trim());
return true;
}
String getText(){
if(readOnly)return progress+" / "+total;
return numeric?String.valueOf(value):text.toString();
}
int getValue(){return value;}
boolean isDone(){return done;}

boolean isReadOnly(){return readOnly;}
int getTotal(){return total;}
int getProgress(){return progress;}
int getSelected(){return selected;}
/**
 * Ends the box without any listener call.
 */
void finish(){done=true;}

private static final int ARROW_SIDE=32;

// Draws the box: frame, caption, prompt and value field, then either the progress bar or the
// minus/plus buttons, the note and the two buttons.
void draw(PacketBuilder b,PanelRenderer2.PanelData p,int hostW,int hostH){
int x=centerX(hostW),y=getRowY(hostH);
int cx=x+PW/2;
b.setVersion(2);
PanelRenderer2.drawBorderedBox(b,p,x,y,PW,PH,657930);
int[]txt=getHitRect(3,hostW,hostH);
if(caption!=null&&!caption.isEmpty())b.addText(cx,y+26,1,0,1,ellipsizeEnd(p,1,caption,276));
// Width left for prompt and note text: the field starts 65 in, so 288-65=223.
int labelW=288-(txt[0]-x);
b.addText(txt[0]+1,y+46,1,4,0,
ellipsizeEnd(p,1,prompt,labelW));
b.addItemDef(89,"data\\global\\ui\\FrontEnd\\textbox2",0,0,0,0,0,
txt[0],txt[1],169,26);
// Fall back to font 1 when font 5 measures "0" as empty.
int valueFont=p!=null&&p.measureText(5,"0")<=0?1:5;
// Editable boxes show a trailing underscore cursor; trimming from the start keeps the newest
// characters visible.
b.addText(txt[0]+8,txt[1]+21,valueFont,0,0,
ellipsizeStart(p,valueFont,readOnly?getText():getText()+"_",153));
if(readOnly){
int[]bar=getBoxRect(hostW,hostH);
int border=p!=null?p.getColor(8089677):0;
int fill=p!=null?p.getColor(13087607):0;
b.addPair(bar[0],bar[1],bar[2],bar[3],border,3);
b.addPair(bar[0]+1,bar[1]+1,bar[2]-2,bar[3]-2,p!=null?p.getMaxRows():0,3);
// The fill scales the 268-pixel inner width: progress 3 of 4 gives 201 pixels, and 0 progress
// draws no fill.
int bw=scaleWidth(bar[2]-4);
if(bw>0)b.addPair(bar[0]+2,bar[1]+2,bw,bar[3]-4,fill,3);
return;
}
if(numeric){
drawArrows(b,p,getHitRect(1,hostW,hostH),false,selected==1);
drawArrows(b,p,getHitRect(2,hostW,hostH),true,selected==2);
}
if(note!=null&&!note.isEmpty())b.addText(txt[0]+1,y+96,1,4,0,
ellipsizeEnd(p,1,note,labelW));
drawButton(b,p,getHitRect(4,hostW,hostH),okLabel,selected==4);
drawButton(b,p,getHitRect(5,hostW,hostH),cancelLabel,selected==5);
}

private static void drawButton(PacketBuilder b,PanelRenderer2.PanelData p,int[] r,String label,boolean pressed){
b.addItemDef(2,"data\\global\\ui\\FrontEnd\\MediumButtonBlank",pressed?1:0,0,0,0,0,
r[0],r[1],128,35);
// The label sits at the button's center and shifts one pixel down and right when pressed, like the
// button frame.
PanelRenderer2.drawCenteredText(b,p,label,r[0]+64+(pressed?1:0),r[1]+17+(pressed?1:0),96);
}
// Draws a minus sign, or a plus sign when {@code plus} is set, with a shadow layer under it.
private static void drawArrows(PacketBuilder b,PanelRenderer2.PanelData p,int[]r,boolean plus,boolean pressed){
// The symbol's center is 16 pixels into the 32-pixel button, one pixel further when pressed.
b.addItemDef(1,"data\\global\\ui\\PANEL\\buysellbtn",pressed?1:0,0,0,0,0,r[0],r[1],ARROW_SIDE,ARROW_SIDE);
int o=ARROW_SIDE/2+(pressed?1:0);
int front=p!=null?p.getColor(263172):0;
int shadow=p!=null?p.getColor(5263440):0;
// The shadow layer is drawn first and one pixel larger on each side, so the front bars land on top
// of it. The plus sign adds a 3-by-14 vertical bar across the 14-by-3 horizontal one.
for(int layer=0;layer<2;layer++){
int shift=layer==0?1:0;
int color=layer==0?shadow:front;
int x=r[0]+o-7-shift, y=r[1]+o-1-shift;
b.addPair(x,y,14+shift*2,3+shift*2,color,3);      // horizontal bar
if(plus)b.addPair(r[0]+o-1-shift,r[1]+o-7-shift,3+shift*2,14+shift*2,color,3);
}
}
static String ellipsizeEnd(PanelRenderer2.PanelData p,int font,String text,int width){
if(text==null)return "";
if(p==null||p.measureText(font,text)<=width)return text;
while(text.length()>1&&p.measureText(font,text+"...")>width)text=text.substring(0,text.length()-1);
return text+"...";
}
static String ellipsizeStart(PanelRenderer2.PanelData p,int font,String text,int width){
// Keep the rightmost text when it does not fit.
if(p==null)return text;
while(text.length()>1&&p.measureText(font,text)>width)text=text.substring(1);
return text;
}
int[] getBoxRect(int hostW,int hostH){
return new int[]{centerX(hostW)+14,getRowY(hostH)+118,272,14};
}
int scaleWidth(int maxWidth){
if(total<=0)return 0;
// The long product keeps large widths times progress from overflowing int.
return (int)((long)maxWidth*progress/total);
}
}
