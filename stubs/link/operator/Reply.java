/*
 * Stand-in for the link library's reply: the booth's HTTP/3 status code and body.
 */
package operator;

public final class Reply {
    private final long code;
    private final byte[] body;

    Reply(long code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    public long code() {
        return code;
    }

    public byte[] body() {
        return body;
    }
}
