/*
 * Canvas0815: places an image (signature, sketch or doctag QR code) on a rendered PDF page; part of DocServer.
 *
 * Usage: window.canvas0815 = new Canvas0815({canvasElementId, backgroundImageSrc, qrCodeImageSrc, debug,
 *        maxStartSizeX, maxStartSizeY, attachListenersToCanvas, footerText, headerText});
 * All positions and sizes are in canvas pixels (canvas.width / canvas.height), not CSS pixels.
 */
(function (window) {
    'use strict';

    var MIN_SIZE = 20;      // minimum width and height of the placed image
    var HANDLE_SIZE = 10;   // drawn size of the resize handle
    var HANDLE_GRAB = 8;    // extra tolerance around the handle when grabbing it
    var TEXT_FONT = '12px sans-serif';
    var TEXT_HEIGHT = 14;

    function imageWidth(img) { return img.naturalWidth || img.width || 0; }
    function imageHeight(img) { return img.naturalHeight || img.height || 0; }
    function clamp(v, min, max) { return Math.max(min, Math.min(max, v)); }

    class Canvas0815 {
        constructor(options) {
            var o = options || {};
            this.debug = !!o.debug;
            this.canvas = document.getElementById(o.canvasElementId);
            if (!this.canvas) throw new Error('Canvas0815: no canvas with id ' + o.canvasElementId);
            this.ctx = this.canvas.getContext('2d');
            this.maxStartSize = { x: Number(o.maxStartSizeX) || 180, y: Number(o.maxStartSizeY) || 100 };
            this.headerText = o.headerText || '';
            this.footerText = o.footerText || '';
            this.drag = null;          // {mode: 'move'|'resize', ...} while the user drags
            this.userMoved = false;    // true once the user moved or resized the image
            this.pendingAdjust = false;
            this.frameRequested = false;

            // Sensible values before the image is loaded: the start box at its start position.
            this.qrSize = this.fitSize(this.maxStartSize.x, this.maxStartSize.y);
            this.qrPos = this.startPosition();

            var self = this;
            var settled = 0;
            function onSettled() { if (++settled === 2) self.onImagesReady(); }
            this.qrImageLoaded = false;
            this.backgroundImage = this.loadImage(o.backgroundImageSrc, 'background', onSettled);
            this.qrImage = this.loadImage(o.qrCodeImageSrc, 'qrCode', function (ok) {
                self.qrImageLoaded = ok;
                onSettled();
            });

            if (o.attachListenersToCanvas) this.attachListeners();
            this.log('created', { canvas: [this.canvas.width, this.canvas.height], pos: this.qrPos, size: this.qrSize });
        }

        log() {
            if (this.debug && window.console) console.log.apply(console, ['[Canvas0815]'].concat([].slice.call(arguments)));
        }

        loadImage(src, name, done) {
            var self = this;
            var img = new Image();
            img.onload = function () { self.log(name + ' image loaded', imageWidth(img) + 'x' + imageHeight(img)); done(true); };
            img.onerror = function () { self.log(name + ' image failed to load'); done(false); };
            if (src) img.src = src; else window.setTimeout(img.onerror, 0);
            return img;
        }

        // Largest size of the given aspect ratio that fits into the start box and into the canvas.
        fitSize(w, h) {
            var maxW = Math.min(this.maxStartSize.x, this.canvas.width);
            var maxH = Math.min(this.maxStartSize.y, this.canvas.height);
            var s = (w > 0 && h > 0) ? Math.min(maxW / w, maxH / h) : 1;
            return { x: Math.max(1, Math.round(w * s)), y: Math.max(1, Math.round(h * s)) };
        }

        // Centered horizontally, vertically centered in the lower third of the page.
        startPosition() {
            var W = this.canvas.width, H = this.canvas.height;
            return this.clampPosition((W - this.qrSize.x) / 2, H * 2 / 3 + (H / 3 - this.qrSize.y) / 2);
        }

        clampPosition(x, y) {
            return {
                x: Math.round(clamp(x, 0, Math.max(0, this.canvas.width - this.qrSize.x))),
                y: Math.round(clamp(y, 0, Math.max(0, this.canvas.height - this.qrSize.y)))
            };
        }

        onImagesReady() {
            if (this.qrImageLoaded && !this.userMoved) {
                this.qrSize = this.fitSize(imageWidth(this.qrImage), imageHeight(this.qrImage));
                this.qrPos = this.startPosition();
                this.log('start box', this.qrPos, this.qrSize);
            }
            this.ready = true;
            if (this.pendingAdjust) { this.pendingAdjust = false; this.adjustSignatureBoundingBox(); }
            this.draw();
        }

        getQrCodePosition() { return { x: this.qrPos.x, y: this.qrPos.y }; }

        getQrCodeSize() { return { x: this.qrSize.x, y: this.qrSize.y }; }

        // Redraw on the next animation frame (several changes within one frame are drawn once).
        requestDraw() {
            if (!window.requestAnimationFrame) { this.draw(); return; }
            if (this.frameRequested) return;
            this.frameRequested = true;
            var self = this;
            window.requestAnimationFrame(function () { self.frameRequested = false; self.draw(); });
        }

        draw() {
            var ctx = this.ctx, W = this.canvas.width, H = this.canvas.height;
            var x = this.qrPos.x, y = this.qrPos.y, w = this.qrSize.x, h = this.qrSize.y;
            ctx.save();
            ctx.clearRect(0, 0, W, H);
            ctx.fillStyle = '#fff';
            ctx.fillRect(0, 0, W, H);
            if (imageWidth(this.backgroundImage) > 0) ctx.drawImage(this.backgroundImage, 0, 0, W, H);
            if (this.qrImageLoaded) ctx.drawImage(this.qrImage, x, y, w, h);

            ctx.font = TEXT_FONT;
            ctx.textAlign = 'left';
            if (this.headerText) this.drawLabel(this.headerText, x, y - TEXT_HEIGHT - 1);
            if (this.footerText) this.drawLabel(this.footerText, x, y + h + 1);

            // dashed frame around the placed image
            ctx.setLineDash([4, 3]);
            ctx.lineWidth = 1;
            ctx.strokeStyle = '#1565c0';
            ctx.strokeRect(x + 0.5, y + 0.5, Math.max(0, w - 1), Math.max(0, h - 1));
            // resize handle in the bottom-right corner
            ctx.setLineDash([]);
            ctx.fillStyle = '#1565c0';
            ctx.fillRect(x + w - HANDLE_SIZE, y + h - HANDLE_SIZE, HANDLE_SIZE, HANDLE_SIZE);
            ctx.strokeStyle = '#fff';
            ctx.strokeRect(x + w - HANDLE_SIZE + 0.5, y + h - HANDLE_SIZE + 0.5, HANDLE_SIZE - 1, HANDLE_SIZE - 1);
            ctx.restore();
        }

        // Small text with a light backdrop so it stays readable on top of the page.
        drawLabel(text, x, top) {
            var ctx = this.ctx;
            ctx.fillStyle = 'rgba(255,255,255,0.7)';
            ctx.fillRect(x, top, ctx.measureText(text).width + 2, TEXT_HEIGHT);
            ctx.fillStyle = '#000';
            ctx.textBaseline = 'top';
            ctx.fillText(text, x + 1, top + 1);
        }

        // ---- interaction -------------------------------------------------------------------

        // Converts client (viewport) coordinates into canvas pixel coordinates.
        toCanvasPoint(clientX, clientY) {
            var c = this.canvas, r = c.getBoundingClientRect();
            var cssW = c.clientWidth || r.width, cssH = c.clientHeight || r.height;   // without border
            return {
                x: (clientX - r.left - (c.clientLeft || 0)) * (cssW ? c.width / cssW : 1),
                y: (clientY - r.top - (c.clientTop || 0)) * (cssH ? c.height / cssH : 1)
            };
        }

        hitTest(p) {
            var x = this.qrPos.x, y = this.qrPos.y, w = this.qrSize.x, h = this.qrSize.y;
            var hx = x + w - HANDLE_SIZE - HANDLE_GRAB, hy = y + h - HANDLE_SIZE - HANDLE_GRAB;
            if (p.x >= hx && p.x <= x + w + HANDLE_GRAB && p.y >= hy && p.y <= y + h + HANDLE_GRAB) return 'resize';
            if (p.x >= x && p.x <= x + w && p.y >= y && p.y <= y + h) return 'move';
            return null;
        }

        // Returns true when a drag started at p.
        startDrag(p) {
            var mode = this.hitTest(p);
            if (!mode) return false;
            this.drag = {
                mode: mode,
                dx: p.x - this.qrPos.x, dy: p.y - this.qrPos.y,                               // grab offset (move)
                rx: this.qrPos.x + this.qrSize.x - p.x, ry: this.qrPos.y + this.qrSize.y - p.y, // grab offset (resize)
                ratio: this.qrSize.x / this.qrSize.y
            };
            this.log('drag start', mode, p);
            return true;
        }

        moveDrag(p) {
            var d = this.drag;
            if (!d) return;
            if (d.mode === 'move') {
                this.qrPos = this.clampPosition(p.x - d.dx, p.y - d.dy);
            } else {
                // keep the aspect ratio; follow whichever pointer axis asks for the larger box
                var w = Math.max(p.x + d.rx - this.qrPos.x, (p.y + d.ry - this.qrPos.y) * d.ratio);
                var minW = Math.max(MIN_SIZE, MIN_SIZE * d.ratio);
                var maxW = Math.min(this.canvas.width - this.qrPos.x, (this.canvas.height - this.qrPos.y) * d.ratio);
                w = Math.min(Math.max(w, minW), maxW);
                this.qrSize = { x: Math.round(w), y: Math.round(w / d.ratio) };
            }
            this.userMoved = true;
            this.requestDraw();
        }

        endDrag() {
            if (!this.drag) return;
            this.log('drag end', this.qrPos, this.qrSize);
            this.drag = null;
        }

        attachListeners() {
            var self = this, c = this.canvas;
            function onMouseMove(e) { self.moveDrag(self.toCanvasPoint(e.clientX, e.clientY)); e.preventDefault(); }
            function onMouseUp() {
                self.endDrag();
                window.removeEventListener('mousemove', onMouseMove);
                window.removeEventListener('mouseup', onMouseUp);
            }
            c.addEventListener('mousedown', function (e) {
                if (e.button !== 0 || !self.startDrag(self.toCanvasPoint(e.clientX, e.clientY))) return;
                e.preventDefault();
                // listen on window so the drag continues when the pointer leaves the canvas
                window.addEventListener('mousemove', onMouseMove);
                window.addEventListener('mouseup', onMouseUp);
            });
            c.addEventListener('mousemove', function (e) {   // cursor feedback while hovering
                if (self.drag) return;
                var mode = self.hitTest(self.toCanvasPoint(e.clientX, e.clientY));
                c.style.cursor = mode === 'resize' ? 'nwse-resize' : (mode === 'move' ? 'move' : 'default');
            });

            // Touch: preventDefault when the touch grabs the image, so the page does not scroll;
            // touches elsewhere on the page still scroll normally.
            var opts = { passive: false };
            c.addEventListener('touchstart', function (e) {
                var t = e.touches[0];
                if (e.touches.length === 1 && self.startDrag(self.toCanvasPoint(t.clientX, t.clientY))) e.preventDefault();
            }, opts);
            c.addEventListener('touchmove', function (e) {
                if (!self.drag) return;
                e.preventDefault();
                var t = e.touches[0];
                self.moveDrag(self.toCanvasPoint(t.clientX, t.clientY));
            }, opts);
            function onTouchEnd(e) { if (self.drag) { e.preventDefault(); self.endDrag(); } }
            c.addEventListener('touchend', onTouchEnd, opts);
            c.addEventListener('touchcancel', onTouchEnd, opts);
        }

        // ---- trimming ----------------------------------------------------------------------

        // Trims fully transparent margins of the placed image. Keeps the top-left position and
        // the on-screen scale. Returns true when the image was trimmed.
        adjustSignatureBoundingBox() {
            if (!this.ready) { this.pendingAdjust = true; return false; }   // run once images are loaded
            var img = this.qrImage, iw = imageWidth(img), ih = imageHeight(img);
            if (!this.qrImageLoaded || !iw || !ih) return false;

            var off = document.createElement('canvas');
            off.width = iw;
            off.height = ih;
            var octx = off.getContext('2d'), data;
            octx.drawImage(img, 0, 0);
            try {
                data = octx.getImageData(0, 0, iw, ih).data;
            } catch (err) {
                this.log('cannot read image pixels', err);
                return false;
            }
            var minX = iw, minY = ih, maxX = -1, maxY = -1;
            for (var y = 0; y < ih; y++) {
                for (var x = 0; x < iw; x++) {
                    if (data[(y * iw + x) * 4 + 3] !== 0) {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }
            if (maxX < 0) { this.log('image fully transparent, nothing to trim'); return false; }
            var tw = maxX - minX + 1, th = maxY - minY + 1;
            if (tw === iw && th === ih) { this.log('no transparent margins'); return false; }

            var trimmed = document.createElement('canvas');
            trimmed.width = tw;
            trimmed.height = th;
            trimmed.getContext('2d').drawImage(off, minX, minY, tw, th, 0, 0, tw, th);

            // same scale as before, but never beyond the canvas
            var scale = this.qrSize.x / iw;
            var w = tw * scale, h = th * scale;
            var fit = Math.min(1, (this.canvas.width - this.qrPos.x) / w, (this.canvas.height - this.qrPos.y) / h);
            this.qrImage = trimmed;
            this.qrSize = { x: Math.max(1, Math.round(w * fit)), y: Math.max(1, Math.round(h * fit)) };
            this.qrPos = this.clampPosition(this.qrPos.x, this.qrPos.y);
            this.log('trimmed', { from: [iw, ih], to: [tw, th], pos: this.qrPos, size: this.qrSize });
            this.requestDraw();
            return true;
        }
    }

    window.Canvas0815 = Canvas0815;
})(window);
