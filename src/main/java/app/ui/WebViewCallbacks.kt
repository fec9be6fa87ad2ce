/*
 * Handles WebView callbacks and one coroutine-context check, picked by kind. Kind 0 reports a load
 * error, and kind 1 injects the bridge shim and a safe-area style fix. Kind 2 injects the shim,
 * console forwarding, the sign-in and file-input hooks and the style fix, then ends the refresh
 * and loading states. Scripts reach native code through window.__nativeBridge.callHandler, which
 * the shim maps to AndroidBridge.dispatch. The suppression lets the last kind use the internal
 * SafeCollector and ScopeCoroutine types.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package app.ui

import android.util.Log
import android.webkit.WebView
import com.aura.kabooklink.MainActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine

/**
 * activity is typed Any because kinds 0 to 2 cast it to MainActivity while the other kind casts it
 * to SafeCollector; a mismatch throws ClassCastException.
 */
class WebViewCallbacks(val activity: Any, val kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            // p1 must be the Int error code and p2 the String description. Only the description
            // reaches the user.
            0 -> { val code = p1 as Int
                val desc = p2 as String
                Log.w("MainActivity", "WebView error $code: $desc")
                val mainActivity = activity as MainActivity; mainActivity.hideLoading(); mainActivity.showError("Load error: $desc"); Unit }
            1 -> { val web = p1 as WebView
                // The shim returns early if a shim object already exists, so injecting it again
                // keeps the first one. callHandler sends the name plus the remaining arguments as
                // a JSON array, e.g. callHandler('GoogleSignIn','signIn') dispatches
                // "GoogleSignIn" with ["signIn"]. Errors from dispatch are only logged to the
                // console.
                web.evaluateJavascript("""
        (function() {
          if (window.__nativeBridge && window.__nativeBridge.__nativeShim) return;
          window.__nativeBridge = {
            __nativeShim: true,
            callHandler: function(name) {
              var args = Array.prototype.slice.call(arguments, 1);
              try {
                window.AndroidBridge.dispatch(name, JSON.stringify(args));
              } catch (e) {
                console.error('AndroidBridge dispatch failed:', e);
              }
            }
          };
        })();
    """, null)
                val mainActivity = activity as MainActivity
                // initialises the lazy background colour; the script below does not embed it
                mainActivity.backgroundColorHex
                // Forces the bottom, left and right safe-area variables to 0px with a style
                // element. It is applied now, again at DOMContentLoaded while the page is loading,
                // and re-created by the observer if the page removes it.
                web.evaluateJavascript("""
        (function() {
          var ID = '__nativeBgFix';
          function apply() {
            var s = document.getElementById(ID);
            if (!s) {
              s = document.createElement('style');
              s.id = ID;
              (document.head || document.documentElement).appendChild(s);
            }
            s.textContent =
              'html{' +
                '--safe-area-inset-bottom:0px !important;' +
                '--safe-area-inset-left:0px !important;' +
                '--safe-area-inset-right:0px !important}';
          }
          apply();
          if (document.readyState === 'loading') {
            document.addEventListener('DOMContentLoaded', apply);
          }
          try {
            new MutationObserver(function() {
              if (!document.getElementById(ID)) apply();
            }).observe(document.documentElement, { childList: true, subtree: true });
          } catch (e) {}
        })();
    """, null)
                Unit }
            // Repeats the kind-1 injections and adds the hooks below. Because the shim and style
            // scripts reuse an existing object or element, running both kinds on one page does not
            // duplicate them.
            2 -> { val web = p1 as WebView
                web.evaluateJavascript("""
        (function() {
          if (window.__nativeBridge && window.__nativeBridge.__nativeShim) return;
          window.__nativeBridge = {
            __nativeShim: true,
            callHandler: function(name) {
              var args = Array.prototype.slice.call(arguments, 1);
              try {
                window.AndroidBridge.dispatch(name, JSON.stringify(args));
              } catch (e) {
                console.error('AndroidBridge dispatch failed:', e);
              }
            }
          };
        })();
    """, null)
                // Sends each console.log message, with its first argument turned into a string, as
                // a ConsoleLog call. It then passes all arguments to the original log, and a
                // failure in either step is swallowed.
                web.evaluateJavascript("""
        (function(){
          var orig = console.log;
          console.log = function(message) {
            if (typeof window.__nativeBridge !== 'undefined') {
              try { window.__nativeBridge.callHandler('ConsoleLog', String(message)); } catch(_) {}
            }
            try { orig.apply(console, arguments); } catch(_) {}
          };
        })();
    """, null)
                // Cloning the button drops listeners attached to the original, and the clone is
                // marked data-listener-attached. Clicks are cancelled and become a GoogleSignIn
                // call. Until a button exists, the search retries every 500 ms. The observer hooks
                // buttons added later that are not yet marked.
                web.evaluateJavascript("""
        (function() {
          function setupGoogleSignInListener() {
            const button = document.getElementById('googleLoginSignUpButton');
            if (button) {
              const newButton = button.cloneNode(true);
              newButton.setAttribute('data-listener-attached', 'true');
              button.parentNode.replaceChild(newButton, button);
              newButton.addEventListener('click', function(e) {
                e.preventDefault();
                e.stopPropagation();
                if (typeof window.__nativeBridge !== 'undefined') {
                  window.__nativeBridge.callHandler('GoogleSignIn', 'signIn');
                } else {
                  console.error('Flutter InAppWebView not available');
                }
              });
              console.log('Google Sign-In listener attached to button');
            } else {
              setTimeout(setupGoogleSignInListener, 500);
            }
          }
          if (document.readyState === 'loading') {
            document.addEventListener('DOMContentLoaded', setupGoogleSignInListener);
          } else {
            setupGoogleSignInListener();
          }
          const observer = new MutationObserver(function() {
            const button = document.getElementById('googleLoginSignUpButton');
            if (button && !button.hasAttribute('data-listener-attached')) {
              button.setAttribute('data-listener-attached', 'true');
              button.addEventListener('click', function(e) {
                e.preventDefault();
                e.stopPropagation();
                if (typeof window.__nativeBridge !== 'undefined') {
                  window.__nativeBridge.callHandler('GoogleSignIn', 'signIn');
                }
              });
              console.log('Google Sign-In listener attached to dynamically added button');
            }
          });
          observer.observe(document.body, { childList: true, subtree: true });
        })();
    """, null)
                // Catches clicks on file inputs in the capture phase and turns them into a
                // FilePickerChannel openPicker call, so the page's own picker never opens. The
                // marker attribute keeps an input from getting a second listener. The
                // document-level listener also catches file inputs that the per-input hooks
                // missed.
                web.evaluateJavascript("""
        (function() {
          function setupFileInputs() {
            const fileInputs = document.querySelectorAll('input[type="file"]');
            fileInputs.forEach(input => {
              if (!input.hasAttribute('data-picker-attached')) {
                input.setAttribute('data-picker-attached', 'true');
                input.addEventListener('click', function(e) {
                  e.preventDefault();
                  e.stopPropagation();
                  if (typeof window.__nativeBridge !== 'undefined') {
                    window.__nativeBridge.callHandler('FilePickerChannel', 'openPicker');
                  }
                }, true);
              }
            });
            const observer = new MutationObserver(function(mutations) {
              mutations.forEach(function(mutation) {
                mutation.addedNodes.forEach(function(node) {
                  if (node.tagName === 'INPUT' && node.type === 'file') {
                    if (!node.hasAttribute('data-picker-attached')) {
                      node.setAttribute('data-picker-attached', 'true');
                      node.addEventListener('click', function(e) {
                        e.preventDefault();
                        e.stopPropagation();
                        if (typeof window.__nativeBridge !== 'undefined') {
                          window.__nativeBridge.callHandler('FilePickerChannel', 'openPicker');
                        }
                      }, true);
                    }
                  }
                });
              });
            });
            observer.observe(document.body, { childList: true, subtree: true });
          }
          setupFileInputs();
          window.addEventListener('load', setupFileInputs);
          document.addEventListener('DOMContentLoaded', setupFileInputs);
          document.addEventListener('click', function(e) {
            if (e.target && e.target.type === 'file') {
              e.preventDefault();
              e.stopPropagation();
              if (typeof window.__nativeBridge !== 'undefined') {
                window.__nativeBridge.callHandler('FilePickerChannel', 'openPicker');
              }
            }
          }, true);
        })();
    """, null)
                val mainActivity = activity as MainActivity
                // initialises the lazy background colour; the script below does not embed it
                mainActivity.backgroundColorHex
                // Reapplies the same style fix from kind 1 after the kind-2 hooks.
                web.evaluateJavascript("""
        (function() {
          var ID = '__nativeBgFix';
          function apply() {
            var s = document.getElementById(ID);
            if (!s) {
              s = document.createElement('style');
              s.id = ID;
              (document.head || document.documentElement).appendChild(s);
            }
            s.textContent =
              'html{' +
                '--safe-area-inset-bottom:0px !important;' +
                '--safe-area-inset-left:0px !important;' +
                '--safe-area-inset-right:0px !important}';
          }
          apply();
          if (document.readyState === 'loading') {
            document.addEventListener('DOMContentLoaded', apply);
          }
          try {
            new MutationObserver(function() {
              if (!document.getElementById(ID)) apply();
            }).observe(document.documentElement, { childList: true, subtree: true });
          } catch (e) {}
        })();
    """, null)
                // evaluateJavascript runs asynchronously, so the scripts may still be running when
                // the spinner and overlay are cleared.
                with(mainActivity) { swipeRefresh.isRefreshing = false; hideLoading() }
                Unit }
            else -> { val count = p1 as Int
                        val element = p2 as CoroutineContext.Element
                        val key = element.key
                        // This is null when the collect context holds nothing under this key.
                        val collectElement = (activity as SafeCollector<*>).collectContext[key]
                        // Jobs are matched by ancestry, not identity, since the emitting coroutine
                        // may be a scope coroutine nested inside the collecting job.
                        if (key === Job) {
                            val expected = collectElement as Job?
                            // walks up through scope coroutines to the job the emission really belongs to
                            var current: Job? = element as Job
                            var parent: Job? = null
                            // Example: a scope coroutine whose parent is the expected job stops on
                            // the second step with a match. A launched child job stops at once on
                            // itself, and the check then fails.
                            while (current != null) {
                                // Stops at the expected job or at the first job that is not a
                                // scope coroutine.
                                if (current === expected || current !is ScopeCoroutine<*>) { parent = current; break }
                                current = current.parent
                            }
                            // check throws IllegalStateException with this message. parent stays
                            // null only if every ancestor was a scope coroutine, and that passes
                            // only when expected is null.
                            check(parent === expected) { ("Flow invariant is violated:\n" +
                                "\t\tEmission from another coroutine is detected.\n" +
                                "\t\tChild of $parent, expected child of $expected.\n" +
                                "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                                "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'") }
                            // A job adds to the count only when the collector's context holds one.
                            if (expected != null) count + 1 else count
                        } else if (element !== collectElement) Int.MIN_VALUE else count + 1 }
            }
    }
}
