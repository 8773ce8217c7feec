package edu.lorvero.sss.model.project.scan;

/**
 * Writes a scan loop as indented text, one line per loop and scan, e.g.
 * <pre>
 * Loop 'Cal loop' x3, bracketed
 *   Scan '3C286' STANDARD_OBSERVING
 * </pre>
 */
final class ScanTextReader {

    private static final String INDENT = "  ";

    private ScanTextReader() {
    }

    /**
     * @param contentsOnly if true, the loop's own line is left out and its elements start at
     *                     the given depth.
     * @param depth        the indentation level of the loop's line.
     */
    static String toText(ScanLoop loop, boolean contentsOnly, int depth) {
        StringBuilder buff = new StringBuilder();
        if (!contentsOnly) {
            indent(buff, depth++).append("Loop '").append(loop.getName()).append("' x").append(loop.getIterationCount());
            buff.append(loop.getBracketed() ? ", bracketed" : "").append('\n');
        }
        for (ScanLoopElement e : loop.getElements()) {
            if (e.isLoop()) {
                buff.append(toText((ScanLoop) e, false, depth));
            } else {
                indent(buff, depth).append("Scan '").append(e.getName()).append("' ").append(((Scan) e).getMode().name())
                    .append('\n');
            }
        }
        return buff.toString();
    }

    private static StringBuilder indent(StringBuilder buff, int depth) {
        for (int i = 0; i < depth; i++) {
            buff.append(INDENT);
        }
        return buff;
    }
}
