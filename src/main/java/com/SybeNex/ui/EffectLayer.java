/*
 * Builds, on its first load, a full-screen panel from a loaded resource, and on later loads reuses
 * the panel it already holds. The panel has three children: a first frame sprite whose drawing is
 * handed to this object's paint(), a progress bar and a second frame sprite. load() must run
 * before setProgress(), paint() or release(), because they all use the fields it fills.
 * setProgress() moves the bar and, while the value drops, fades the full-screen bitmap through the
 * shared Paint. release() frees the bar model, the texture and the overlay and removes the panel,
 * but it keeps session, so the next load() takes the reuse path.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 带进度条的全屏效果层。
 *
 * <p>
 * 由两层帧精灵与一根进度条组成，底层精灵通过本类绘制全屏贴图，
 * 进度条显示剩余进度百分比。
 * </p>
 */
public final class EffectLayer implements Painter {
	/** 效果层窗口句柄。 */
	Panel session;

	/** 第一层帧精灵，由本类负责绘制。 */
	FrameSprite frameA;

	/** 第三层帧精灵。 */
	FrameSprite frameB;

	/** 中间进度条。 */
	ProgressBar progressBar;

	/** 进度的全量值。 */
	int maxValue;

	/** 上一次设置的进度。 */
	int progress;

	/** 第一层精灵原有的资源 id。 */
	short savedX;

	/** 进度条资源 id，复用 / 销毁时使用。 */
	short savedY;

	/** 第三层贴图资源 id。 */
	short savedZ;

	/** 当前全屏贴图引用。 */
	Bitmap bitmap;

	/** 覆盖图。 */
	Bitmap overlayBitmap;

	/** 覆盖图绘制矩阵。 */
	Matrix matrix;

	/** 全屏贴图缩放矩阵。 */
	Matrix scaleMatrix;

	/** 全屏贴图画笔 (含透明度、反锯齿、滤镜)。 */
	Paint paint;

	/**
	 * 加载 / 复用效果层窗口并关联资源。
	 *
	 * <p>
	 * 首次调用构建 Panel，绑定两层 FrameSprite 与进度条 ProgressBar，
	 * 并把第一层的绘制交给本类。复用时只刷新资源引用。
	 * </p>
	 */
	public final void load() {
		// A null session means nothing has been built yet; release() never clears it, so every
		// later call goes to the else branch.
		if (this.session == null) {
			byte[] b = Engine.loadResource(176 - 90, (byte) 0x09, new ActorNode());
			session = Engine.sceneLoader.parseSprite(b, 0, null);

			// 第一层：由本类绘制
			frameA = (FrameSprite) session.findChild(1);
			// The sprite's own pendingId is kept in savedX and cleared, and this object is set as
			// its fallbackRenderer, the role paint() below fills.
			savedX = frameA.pendingId;
			frameA.pendingId = 0;
			frameA.fallbackRenderer = this;

			// 第二层：进度条
			progressBar = (ProgressBar) session.findChild(2);
			// savedY is the id used to request the bar's model, both here and on each reuse.
			savedY = progressBar.pendingEvent;
			progressBar.pendingEvent = 0;

			// 第三层：帧精灵
			frameB = (FrameSprite) session.findChild(3);
			savedZ = frameB.pendingId;
			frameB.pendingId = 0;

			session.onEvent(0, 0, -5, 0, null);
			progressBar.source = ObjLoader.requestModel(savedY);
			if (progressBar.source != null) {
				progressBar.onEvent(0, 0, -21, 0, progressBar.source);
			}
			bitmap = GameScene.game.screenBitmap;

			// 缩放矩阵 — 窗口宽度 / 当前贴图宽度
			if (scaleMatrix == null && bitmap != null) {
				scaleMatrix = new Matrix();
				float s = (float) session.width2 / (float) bitmap.getWidth();
				scaleMatrix.setScale(s, s);
			}

			// 画笔：反锯齿 + 滤镜
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			matrix = new Matrix();
			// 第三层贴图资源
			frameB.bitmapRef = ObjLoader.requestTexture(savedZ);
			if (frameB.bitmapRef != null) {
				frameB.bitmap = (Bitmap) frameB.bitmapRef.value;
				frameB.initFrames(false);
			}
			// 进度条初始归零
			progressBar.setPercent(0);
		} else {
			// 复用：仅刷新资源引用，不重建窗体
			bitmap = GameScene.game.screenBitmap;
			progressBar.source = ObjLoader.requestModel(savedY);
			if (progressBar.source != null) {
				progressBar.frame = (TileMap) progressBar.source.value;
			}
			frameB.bitmapRef = ObjLoader.requestTexture(savedZ);
			if (frameB.bitmapRef != null) {
				frameB.bitmap = (Bitmap) frameB.bitmapRef.value;
			}
			overlayBitmap = null;
			// Resets the alpha that an earlier run of setProgress() may have lowered.
			paint.setAlpha(200);
			progressBar.setPercent(0);
			Element2.setActiveRecursive(session, true);
		}
		Engine.sceneLoader.showPanel(session, true);
	}

	/**
	 * 更新进度条，并在进度减小时按剩余比例降低全屏贴图的透明度。
	 */
	public final void setProgress(int currentTime) {
		// Repeated values do nothing. maxValue must be non-zero, or the division throws
		// ArithmeticException. Example: maxValue 100 and currentTime 60 give 40%.
		if (this.progress != currentTime) {
			// 百分比 = (max - current) * 100 / max
			progressBar.setPercent((maxValue - currentTime) * 100 / maxValue);

			if (this.progress > currentTime) {
				// Fades only while the value is falling. Example: maxValue 100 and currentTime 60
				// give 153 - 55 = 98, and currentTime 20 gives -4, which is clamped to 0.
				int alpha = (currentTime * 255 / maxValue) - 55;
				if (alpha < 0) {
					alpha = 0;
				}
				paint.setAlpha(alpha);
			}

			this.session.invalidate();
			// Kept for the next call's change and direction checks.
			this.progress = currentTime;
		}
	}

	/**
	 * 卸载效果层并释放资源与窗口。
	 *
	 * <p>
	 * 释放进度条资源、第三层贴图引用与覆盖图，
	 * 然后停用 Panel 子树并移除 Panel。
	 * </p>
	 */
	public final void release() {
		try {
			Engine.pause(100);
			if (progressBar.source != null) {
				// Any exception during the release steps is caught and printed, and the steps
				// after it are skipped.
				ObjLoader.cache.releaseGl(progressBar.source);
				progressBar.source = null;
				progressBar.frame = null;
			}
			if (frameB.bitmapRef != null) {
				ObjLoader.cache.releaseBitmap(frameB.bitmapRef);
				frameB.bitmapRef = null;
				frameB.bitmap = null;
			}
			overlayBitmap = null;
			Element2.setActiveRecursive(session, false);
			Engine.sceneLoader.removeSprite(session);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 自定义绘制钩子。
	 *
	 * <p>
	 * 先绘制覆盖图（若有），再使用全屏贴图 + 缩放矩阵绘制。
	 * </p>
	 *
	 * @return 始终返回 {@code true}
	 */
	@Override
	public final boolean paint(Element2 host, Canvas g, Paint p) {
		// The overlay is drawn first, so the full-screen bitmap is painted over it. The method
		// returns true whatever was drawn.
		if (this.overlayBitmap != null) {
			g.drawBitmap(overlayBitmap, matrix, null);
		}

		if (this.bitmap != null) {
			// 无缩放矩阵时按原尺寸绘制于左上角
			if (scaleMatrix == null) {
				g.drawBitmap(bitmap, 0, 0, this.paint);
			} else {
				g.drawBitmap(bitmap, scaleMatrix, this.paint);
			}
		}
		return true;
	}
}
