/*
 * Two report kinds; each keys its own stored send and check times.
 */
package app.upload;

public class Report {
    public enum Kind { STANDARD, DAILY }
}
