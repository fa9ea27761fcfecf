package net.jalrotro;

import java.time.LocalDate;

public class TimeUtils {

    /** Day zero of the day counts that Utils.toFmtDays and Utils.toNDays convert. */
    public static final LocalDate JAN_1ST_1883 = LocalDate.of(1883, 1, 1);
}
