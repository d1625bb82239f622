/*
 * Holds one Base64 string named PUBLIC; nothing here decodes or uses it.
 */
package org.bellaza.preview;

/** Base64-encoded public key. */
final class PatchKey {
    /**
     * The compiler joins these literals into one constant, so callers see a single continuous
     * string without separators.
     */
    static final String PUBLIC =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAqI5Na2DexMMcHqtEXPzbYMYm6yDpAbixCBrz"
                    + "TuevL4P1y+x/16T9CjAKh7YPKNru6ZFfAQZMlIKa+NYp0jamD/1BhiJQDZAAxAGGS7kN+eLDkak8J2+M"
                    + "wBo6N0YQwGaeg0t87VNTUOL9l09fMLwbdLpi/oLVtc8YtAzQaOVXDOXynwpZrT2j4MpoKPQCrA+UeWsV"
                    + "MboxDHBUuJtpIYepUKJ/7ItVuRaU6akH7Gspr4gCVI/fpt7Q27I2b725blXM/7RpObD9gPRERGBUsuJ7"
                    + "9+uUQCHiNOEgjVMbmI/AubxVzkWe900PjZfAjxnGGpRXHUBGFCozXF2vler3jfz4IIVCu2KCufWzhxHl"
                    + "JthOAA5+3X6elrxOpJS/vbgsjb7cjOKT20xSQVqdqJK6OY+sviwRP5OY84p60X/kUeV4UOofj5iLygOP"
                    + "89IDRiJeXw3DCufAUwy4dlIGEpVuy4p3zsP4K3pARDJwTcjWenJlqgxZlxwcchWmtgBtx4OLhF+bAgMB"
                    + "AAE=";
}
