/*
 * Translates asset file names, with their extensions such as ".png", ".gif" or ".mld", into
 * Android resource IDs from the generated R class, so code that names assets by file name can load
 * them from packaged resources.
 */
package jp.ralrerel.mgolf;

final class ResourceLookup {
    /**
     * Checks the name against each known file name in turn with case-sensitive equals and returns
     * the first match, so "andbase.png" falls through to the default; a null name throws
     * NullPointerException on the first comparison.
     */
    public static int getResourceId(String name) {
        if (name.equals("AndBase.png")) {
            return R.drawable.andbase;
        } else if (name.equals("AndUp.png")) {
            return R.drawable.andup;
        } else if (name.equals("AndDown.png")) {
            return R.drawable.anddown;
        } else if (name.equals("AndLeft.png")) {
            return R.drawable.andleft;
        } else if (name.equals("AndRight.png")) {
            return R.drawable.andright;
        } else if (name.equals("AndLabel2.png")) {
            return R.drawable.andlabel2;
        } else if (name.equals("AndLabel4.png")) {
            return R.drawable.andlabel4;
        } else if (name.equals("AndEnter.png")) {
            return R.drawable.andenter;
        } else if (name.equals("AndYBase1.png")) {
            return R.drawable.andybase1;
        } else if (name.equals("AndYBase2.png")) {
            return R.drawable.andybase2;
        } else if (name.equals("AndYUp.png")) {
            return R.drawable.andyup;
        } else if (name.equals("AndYDown.png")) {
            return R.drawable.andydown;
        } else if (name.equals("AndYLeft.png")) {
            return R.drawable.andyleft;
        } else if (name.equals("AndYRight.png")) {
            return R.drawable.andyright;
        } else if (name.equals("AndYLabel2.png")) {
            return R.drawable.andylabel2;
        } else if (name.equals("AndYEnter.png")) {
            return R.drawable.andyenter;
        } else if (name.equals("Congra.gif")) {
            return R.drawable.congra;
        } else if (name.equals("Title.gif")) {
            return R.drawable.title;
        } else if (name.equals("TrampFrame.gif")) {
            return R.drawable.trampframe;
        } else if (name.equals("TrampMark.gif")) {
            return R.drawable.trampmark;
        } else if (name.equals("TrampNumber.gif")) {
            return R.drawable.trampnumber;
        } else if (name.equals("Time.gif")) {
            return R.drawable.time;
        } else if (name.equals("Score.gif")) {
            return R.drawable.score;
        } else if (name.equals("Main.mld")) {
            return R.raw.main;
        } else if (name.equals("TrampFrame-i2x.gif")) {
            return R.drawable.trampframe_i2x;
        } else if (name.equals("TrampMark-i2x.gif")) {
            return R.drawable.trampmark_i2x;
        } else if (name.equals("TrampNumber-i2x.gif")) {
            return R.drawable.trampnumber_i2x;
        } else {
            return -1;
        }
    }
}
