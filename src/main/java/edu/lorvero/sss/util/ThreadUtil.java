package edu.lorvero.sss.util;

/**
 * Formats a thread's call stack as numbered lines, one frame per line, with the caller numbered 0.
 */
public class ThreadUtil {

    private static final String THREAD_CLASS_NAME = Thread.class.getName();
    private static final String THIS_CLASS_NAME   = ThreadUtil.class.getName();

    /**
     * Creates a string showing the stack trace of the given thread.
     * <p>
     *   <table border frame="border" rules="all" cellpadding="4">
     *     <tr><td>0</td><td>SomeClass.someMethod(SomeClass.java, 25)</td></tr>
     *     <tr><td>1</td><td>AnotherClass.anotherMethod(AnotherClass.java, 68)</td></tr>
     *     <tr><td colspan="2" align="center">. . .</td></tr>
     *     <tr><td>IDX</td><td>YetAnotherClass.yetAnotherMethod(YetAnotherClass.java, 123)</td></tr>
     *   </table>
     * </p>
     * @param thread The {@link Thread} being examined.
     * @param depth The number of method calls below the point of invocation
     *              to display.
     * @return A {@link StringBuilder} containing a formatted display showing
     *         the method calls, starting with the caller.
     */
    public static StringBuilder getCallStackText(Thread thread, int depth) {

        StringBuilder       buff         = new StringBuilder();
        // For the current thread the top frames are Thread.getStackTrace and this class's own
        // methods. The loop below skips them, so line 0 is the caller.
        StackTraceElement[] stack        = thread.getStackTrace();
        int                 startIndex;

        // Skip the frames belonging to Thread and to this class.
        for (startIndex = 0; startIndex < stack.length; startIndex++) {
            String className = stack[startIndex].getClassName();
            if (! className.equals(THREAD_CLASS_NAME) &&
                ! className.equals(THIS_CLASS_NAME)) break;
        }
        //------------------------------------------------
        // Limit depth to the smaller of:
        //   - The frames remaining below the caller.
        //   - The specified depth.
        //------------------------------------------------
        depth = Math.min(depth, (stack.length - 1 - startIndex));
        // The bound is inclusive, so depth+1 frames are printed. For example, with 10 frames,
        // startIndex 2 and depth 3, frames 2..5 are shown and the remainder is 10-2-3-1 = 4. For
        // an empty stack, depth becomes -1, nothing is printed and the remainder is 0.
        for (int i = 0; i <= depth; i++) {
            buff.append(i).append(' ').append(stack[i+startIndex]).append(StringUtil.EOL);
        }
        int remainder = (stack.length - startIndex - depth - 1);
        if (remainder > 0) {
            buff.append(remainder).append(" more...").append(StringUtil.EOL);
        }
        return buff;
    }

    public static StringBuilder getCallStackText(int depth) {
        return getCallStackText(Thread.currentThread(), depth);
    }

    public static StringBuilder getCallStackText() {
        // 9_999 exceeds any normal stack, so the whole stack is shown.
        return getCallStackText(9_999);
    }

}
