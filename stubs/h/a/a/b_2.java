/*
 * Stand-in for the outside audio transcoder's callback (see h.a.a.a): a() on start, b(message) on
 * failure, c(output) when the output file is written.
 */
package h.a.a;

public interface b_2 {
    void a();

    void b(String message);

    void c(a.b_2 result);
}
