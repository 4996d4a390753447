// Stand-in for the Flutter embedding's method call: a method name and its named arguments.
package unnamed;

import java.util.Map;

public final class MethodCall {
    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        // Map arguments only; Flutter's MethodCall also reads JSONObject.
        return arguments == null ? null : arguments.get(key);
    }
}
