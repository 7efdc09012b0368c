/*
 * Builds a script from the uid and two labels and has the browser run it on click; all scanner
 * state lives in the browser, keyed by uid. The script adds a modal overlay with a title, close
 * buttons, a reader area and an error line, starts the Html5Qrcode scanner on a camera, and on a
 * decode fills the target input and closes. Every close path goes through one function that stops
 * a running scanner through a stop hook stored on window, then removes the overlay, so the camera
 * is released the same way each time.
 */
package de.qualelin.docsrv.ui.forms

import kweb.ButtonElement
import kweb.html.events.MouseEvent

// Opens a camera overlay; a decoded QR code is written into the element with id "<uid>-qr".
internal class ScanQrClickHandler(
    private val button: ButtonElement,
    private val uid: String,
    private val scanQrTitle: String,
    private val closeLabel: String
) : (MouseEvent) -> Unit {

    /**
     * A second click while the overlay is open does nothing, because the script returns early when
     * the overlay id is found. Sizes scale with the window: for innerWidth 400,
     * floor(400*0.85)=340 is capped to scanSize 300, qrSize is 260 and the popup is 332px wide;
     * for innerWidth 200, scanSize is 170 and qrSize rises to its floor of 150. The last listed
     * camera is used. If listing cameras, building the scanner or starting it fails, the reader
     * area is hidden and the error text is shown instead.
     */
    override fun invoke(it: MouseEvent) {
        // The title and close label have single quotes escaped so they stay inside the script's
        // quoted strings. Clicks on the dark backdrop close the overlay, while clicks inside the
        // popup stop propagating so they never reach it. isRunning turns true only after start
        // resolves, so the stop hook calls scanner.stop only on a started scanner. A decoded value
        // is written into the element with id uid-qr, and a bubbling input event is fired so
        // listeners react as if it were typed; the per-frame scan error callback ignores failures.
        val js = """
                                                            (function() {
                                                                var overlayId = '$uid-ov';
                                                                var readerId  = '$uid-rd';
                                                                var scanKey   = '__qrs_$uid';
                                                                if (document.getElementById(overlayId)) return;
                                                                function closeOverlay() {
                                                                    var stopFn = window[scanKey + '_stop'];
                                                                    if (stopFn) stopFn();
                                                                    var ov = document.getElementById(overlayId);
                                                                    if (ov) ov.remove();
                                                                }
                                                                var scanSize = Math.min(300, Math.floor(window.innerWidth * 0.85));
                                                                var qrSize   = Math.max(150, scanSize - 40);
                                                                var ov = document.createElement('div');
                                                                ov.id = overlayId;
                                                                ov.style.cssText = 'position:fixed;top:0;left:0;width:100%;height:100%;background:rgba(0,0,0,0.75);z-index:99999;display:flex;align-items:center;justify-content:center;';
                                                                ov.addEventListener('click', function(e){ if(e.target===ov) closeOverlay(); });
                                                                var popup = document.createElement('div');
                                                                popup.style.cssText = 'background:white;border-radius:8px;padding:1em;width:'+(scanSize+32)+'px;max-width:92vw;box-sizing:border-box;display:flex;flex-direction:column;gap:0.75em;';
                                                                popup.addEventListener('click', function(e){ e.stopPropagation(); });
                                                                var hdr = document.createElement('div');
                                                                hdr.style.cssText = 'display:flex;justify-content:space-between;align-items:center;';
                                                                var ttl = document.createElement('span');
                                                                ttl.style.fontWeight = 'bold';
                                                                ttl.textContent = '${scanQrTitle.replace("'", "\\'")}' ;
                                                                var xBtn = document.createElement('button');
                                                                xBtn.innerHTML = '&#x2715;';
                                                                xBtn.style.cssText = 'background:none;border:none;cursor:pointer;font-size:1.2em;padding:0 4px;';
                                                                xBtn.onclick = closeOverlay;
                                                                hdr.appendChild(ttl); hdr.appendChild(xBtn);
                                                                var rd = document.createElement('div');
                                                                rd.id = readerId;
                                                                rd.style.cssText = 'width:'+scanSize+'px;height:'+scanSize+'px;max-width:100%;box-sizing:border-box;overflow:hidden;';
                                                                var errMsg = document.createElement('div');
                                                                errMsg.style.cssText = 'display:none;color:#c00;font-size:0.85em;padding:0.5em 0;';
                                                                var footBtn = document.createElement('button');
                                                                footBtn.textContent = '${closeLabel.replace("'", "\\'")}' ;
                                                                footBtn.style.cssText = 'width:100%;padding:0.5em;cursor:pointer;border:1px solid #ccc;border-radius:4px;background:#f8f8f8;';
                                                                footBtn.onclick = closeOverlay;
                                                                popup.appendChild(hdr); popup.appendChild(rd); popup.appendChild(errMsg); popup.appendChild(footBtn);
                                                                ov.appendChild(popup);
                                                                document.body.appendChild(ov);
                                                                Html5Qrcode.getCameras().then(function(cameras) {
                                                                    if (!cameras || cameras.length === 0) {
                                                                        errMsg.textContent = 'Keine Kamera gefunden';
                                                                        errMsg.style.display = 'block';
                                                                        rd.style.display = 'none';
                                                                        return;
                                                                    }
                                                                    var cameraId = cameras[cameras.length - 1].id;
                                                                    try {
                                                                    var scanner = new Html5Qrcode(readerId);
                                                                    window[scanKey] = scanner;
                                                                    var isRunning = false;
                                                                    window[scanKey+'_stop'] = function(){ if(isRunning){ try{ scanner.stop(); }catch(ex){} isRunning=false; } window[scanKey]=null; };
                                                                    scanner.start(
                                                                        cameraId,
                                                                        {fps:5,qrbox:{width:qrSize,height:qrSize}},
                                                                        function(decoded) {
                                                                            var inp = document.getElementById('$uid-qr');
                                                                            if (inp) { inp.value = decoded; inp.dispatchEvent(new Event('input',{bubbles:true})); }
                                                                            closeOverlay();
                                                                        },
                                                                        function(err){}
                                                                    ).then(function(){ isRunning = true; })
                                                                     .catch(function(ex) {
                                                                        window[scanKey] = null;
                                                                        errMsg.textContent = 'Kamera-Fehler: ' + ex;
                                                                        errMsg.style.display = 'block';
                                                                        rd.style.display = 'none';
                                                                     });
                                                                        } catch(ex) {
                                                                        errMsg.textContent = 'Fehler: ' + ex;
                                                                        errMsg.style.display = 'block';
                                                                        rd.style.display = 'none';
                                                                    }
                                                                }).catch(function(ex) {
                                                                    errMsg.textContent = 'Kamera-Fehler: ' + ex;
                                                                    errMsg.style.display = 'block';
                                                                    rd.style.display = 'none';
                                                                });
                                                            })();
                                                        """.trimIndent()
        // The whole script is sent to the browser and run on every click.
        // Sends the script to the browser of this button's page. No result comes back to the
        // server.
        button.browser.execute(js)
    }
}
