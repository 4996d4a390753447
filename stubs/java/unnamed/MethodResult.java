// Stand-in for the Flutter embedding's method result: the answer to one call, sent back to the
// Dart side, which implements it.
package unnamed;

public interface MethodResult {
    void success(Object result);

    /**
     * Flutter's Result also has error.
     */
    void notImplemented();
}
