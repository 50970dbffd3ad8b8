/*
 * Defines nine fixed int constants and no methods. As compile-time constants, their values are
 * copied into the classes that use them when those classes are compiled.
 */
package app.status;

public final class StatusCodes {

    public static final int StatusCodeA = 629390185;

    public static final int StatusCodeB = -801122569;

    public static final int StatusCodeC = -1079704308;

    public static final int StatusCodeD = 939376494;

    public static final int StatusCodeE = 1460382466;

    public static final int StatusCodeF = 627706395;

    public static final int StatusCodeG = -1981263586;

    public static final int StatusCodeH = -2118052764;

    public static final int StatusCodeI = 1710583608;
}
