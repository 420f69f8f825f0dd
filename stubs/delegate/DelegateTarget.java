// Stand-in for the WebView provider object that androidx.webkit's boundary-interface proxies
// forward calls to, under the name proxy.ProxyFactory uses: only the type is used.
package delegate;

public class DelegateTarget {}
