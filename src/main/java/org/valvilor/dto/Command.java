/*
 * Holds one course command in public fields; toString renders the time, then the course with two
 * decimals, then the course type.
 */
package org.valvilor.dto;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Command
{
    public long id;
    public Date time;
    public CourseType type;
    public double course;

    @Override public String toString()
    {
        NumberFormat numFormat = NumberFormat.getInstance();
        numFormat.setMaximumFractionDigits(2);
        numFormat.setMinimumFractionDigits(2);
        numFormat.setMaximumIntegerDigits(3);
        numFormat.setMinimumIntegerDigits(1);
        // Example: a course of 5.5 prints as "5.50". Because at most three integer digits are
        // kept, 1234.5 prints as "234.50", and the decimal separator follows the default locale.
        return new SimpleDateFormat("HH:mm:ss MMM d yyyy").format(time) + "    " + numFormat.format(course) + " " + type.toString();
    }

}
