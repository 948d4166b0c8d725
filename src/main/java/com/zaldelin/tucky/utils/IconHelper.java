/*
 * Maps model enums to drawable resource ids for display. The instance method getPositionIcon turns
 * a body position into a posture picture. The static eventIcon picks an event picture from a
 * comment type and a temperature color, and each combination it handles has its own drawable.
 * Unhandled values fall back instead of failing: positions return 0, comment types use the note
 * icons, and colors use the blue icons.
 */
package com.zaldelin.tucky.utils;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.models.enums.TemperatureColor;

public class IconHelper {

    /**
     * The left and right lateral positions share one side icon, so the picture does not show which
     * side. POSITION_UNKNOWN and every other unlisted value return 0, which Android never uses as
     * a resource id, so callers must check for 0 before loading a drawable. A null position throws
     * a NullPointerException, because switching on a null enum does.
     */
    public int getPositionIcon(Position position) {
        switch (position) {
            case POSITION_DECUBITUS_LATERAL_LEFT:
                return R.drawable.body_position_side;
            case POSITION_DECUBITUS_LATERAL_RIGHT:
                return R.drawable.body_position_side;
            case POSITION_DECUBITUS_PRONE:
                return R.drawable.body_position_belly;
            case POSITION_DECUBITUS_SUPINE:
                return R.drawable.body_position_back;
            case POSITION_STANDING:
                return R.drawable.body_position_standing;
            default:
                return 0;
        }
    }


    /**
     * The outer switch picks the icon family by comment type and the inner switch picks the tint
     * by color. Only RED, ORANGE and GREEN have their own tint; every other color, such as
     * UNDEFINE or UNSTABLE, gets the blue variant. For example, (CRY, UNSTABLE) returns
     * event_cry_blue.
     */
    public static int eventIcon(CommentType commentType, TemperatureColor color) {
        switch (commentType) {
            case BED:
                switch (color) {
                    case RED:
                        return R.drawable.event_bed_red;
                    case ORANGE:
                        return R.drawable.event_bed_orange;
                    case GREEN:
                        return R.drawable.event_bed_green;
                    default:
                        return R.drawable.event_bed_blue;
                }
            case CRY:
                switch (color) {
                    case RED:
                        return R.drawable.event_cry_red;
                    case ORANGE:
                        return R.drawable.event_cry_orange;
                    case GREEN:
                        return R.drawable.event_cry_green;
                    default:
                        return R.drawable.event_cry_blue;
                }
            case EAT:
                switch (color) {
                    case RED:
                        return R.drawable.event_eat_red;
                    case ORANGE:
                        return R.drawable.event_eat_orange;
                    case GREEN:
                        return R.drawable.event_eat_green;
                    default:
                        return R.drawable.event_eat_blue;
                }
            case MEDICINE:
                switch (color) {
                    case RED:
                        return R.drawable.event_medecine_red;
                    case ORANGE:
                        return R.drawable.event_medecine_orange;
                    case GREEN:
                        return R.drawable.event_medecine_green;
                    default:
                        return R.drawable.event_medecine_blue;
                }
            case NOTES:
                switch (color) {
                    case RED:
                        return R.drawable.event_note_red;
                    case ORANGE:
                        return R.drawable.event_note_orange;
                    case GREEN:
                        return R.drawable.event_note_green;
                    default:
                        return R.drawable.event_note_blue;
                }
            // Comment types without their own case reuse the note icons, exactly as NOTES does.
            default:
                switch (color) {
                    case RED:
                        return R.drawable.event_note_red;
                    case ORANGE:
                        return R.drawable.event_note_orange;
                    case GREEN:
                        return R.drawable.event_note_green;
                    default:
                        return R.drawable.event_note_blue;
                }
        }
    }
}
