/*
 * Renders flat preview images of a CreateSkin from the front, back, right and left. Each view
 * sizes a transparent canvas from the slim flag, scales each part's face for that direction
 * through ImageUtils.scaleBitmap, and paints the parts at grid positions multiplied by the scale.
 * The first set of parts is always drawn; the second set is drawn only when isSlim is true, and
 * afterwards, so it lands over the first.
 */
package io.utk.tools.creator.skin.model

import android.graphics.Bitmap
import android.graphics.Canvas
import io.utk.util.ImageUtils

object SkinPreview {
	/**
	 * Front layout on a 16 by 32 grid: head at (4,0), body at (4,8), right arm at (0,8), left arm
	 * at (12,8), and the legs at (4,20) and (8,20).
	 */
	@JvmStatic
	fun CreateSkin.getFront(isSlim: Boolean): Bitmap {
		val scale = getBaseScale(isSlim)
		// With isSlim true, the image is (16 + 2) * 4 = 72 pixels wide and (32 + 4) * 4 = 144
		// high; otherwise it is exactly 16 by 32.
		val width = (16 + getHorizontalOffset(isSlim)) * scale
		val height = (32 + getVerticalOffset(isSlim)) * scale
		val v = scale.toFloat()
		// These halves are added unscaled, 1 and 2 pixels for slim; the calls below add
		// verticalOffset to x and horizontalOffset to y.
		val horizontalOffset = getHorizontalOffset(isSlim) / 2
		val verticalOffset = getVerticalOffset(isSlim) / 2

		val (bitmap, canvas) = createBitmap(width, height)

		drawBitmap(canvas, scale(head1.front, scale), verticalOffset + 4 * scale, horizontalOffset + 0 * scale)
		drawBitmap(canvas, scale(body1.front, scale), verticalOffset + 4 * scale, horizontalOffset + 8 * scale)
		drawBitmap(canvas, scale(rightArm1.front, scale), verticalOffset + 0 * scale, horizontalOffset + 8 * scale)
		drawBitmap(canvas, scale(leftArm1.front, scale), verticalOffset + 12 * scale, horizontalOffset + 8 * scale)
		drawBitmap(canvas, scale(rightLeg1.front, scale), verticalOffset + 4 * scale, horizontalOffset + 20 * scale)
		drawBitmap(canvas, scale(leftLeg1.front, scale), verticalOffset + 8 * scale, horizontalOffset + 20 * scale)

		if (isSlim) {
			// The second set is scaled 1.125 times the base, giving 4.5 for slim.
			val v2 = v * 1.125f
			drawBitmap(canvas, scale(body2.front, v2), 4 * scale, 8 * scale)
			drawBitmap(canvas, scale(rightArm2.front, v2), 0 * scale, 8 * scale)
			drawBitmap(canvas, scale(leftArm2.front, v2), verticalOffset + 12 * scale, 8 * scale)
			drawBitmap(canvas, scale(rightLeg2.front, v2), 4 * scale, 20 * scale)
			drawBitmap(canvas, scale(leftLeg2.front, v2), verticalOffset + 8 * scale, 20 * scale)
			drawBitmap(canvas, scale(head2.front, v2), 4 * scale, 0 * scale)
		}

		return bitmap
	}

	/**
	 * Mirrors the front: the right arm moves to x 12, the left arm to x 0, and the right leg to x
	 * 8.
	 */
	@JvmStatic
	fun CreateSkin.getBack(isSlim: Boolean): Bitmap {
		val scale = getBaseScale(isSlim)
		val width = (16 + getHorizontalOffset(isSlim)) * scale
		val height = (32 + getVerticalOffset(isSlim)) * scale
		val v = scale.toFloat()
		val horizontalOffset = getHorizontalOffset(isSlim) / 2
		val verticalOffset = getVerticalOffset(isSlim) / 2

		val (bitmap, canvas) = createBitmap(width, height)

		drawBitmap(canvas, scale(head1.back, scale), verticalOffset + 4 * scale, horizontalOffset + 0 * scale)
		drawBitmap(canvas, scale(body1.back, scale), verticalOffset + 4 * scale, horizontalOffset + 8 * scale)
		drawBitmap(canvas, scale(rightArm1.back, scale), verticalOffset + 12 * scale, horizontalOffset + 8 * scale)
		drawBitmap(canvas, scale(leftArm1.back, scale), verticalOffset + 0 * scale, horizontalOffset + 8 * scale)
		drawBitmap(canvas, scale(rightLeg1.back, scale), verticalOffset + 8 * scale, horizontalOffset + 20 * scale)
		drawBitmap(canvas, scale(leftLeg1.back, scale), verticalOffset + 4 * scale, horizontalOffset + 20 * scale)

		if (isSlim) {
			val v2 = v * 1.125f
			drawBitmap(canvas, scale(body2.back, v2), 4 * scale, 8 * scale)
			drawBitmap(canvas, scale(rightArm2.back, v2), verticalOffset + 12 * scale, 8 * scale)
			drawBitmap(canvas, scale(leftArm2.back, v2), 0 * scale, 8 * scale)
			drawBitmap(canvas, scale(rightLeg2.back, v2), verticalOffset + 8 * scale, 20 * scale)
			drawBitmap(canvas, scale(leftLeg2.back, v2), 4 * scale, 20 * scale)
			drawBitmap(canvas, scale(head2.back, v2), 4 * scale, 0 * scale)
		}

		return bitmap
	}

	/**
	 * Side views use an 8-wide grid, so the image is 8 by 32 when not slim and (8 + 2) * 4 = 40 by
	 * 144 when slim.
	 */
	@JvmStatic
	fun CreateSkin.getRight(isSlim: Boolean): Bitmap {
		val scale = getBaseScale(isSlim)
		val width = (8 + getHorizontalOffset(isSlim)) * scale
		val height = (32 + getVerticalOffset(isSlim)) * scale
		val v = scale.toFloat()
		val horizontalOffset = getHorizontalOffset(isSlim) / 2
		val verticalOffset = getVerticalOffset(isSlim) / 2

		val (bitmap, canvas) = createBitmap(width, height)

		// Only the arm and leg on the viewed side are drawn in side views, at x = 2, centring the 4-wide
		// limbs under the 8-wide head.
		drawBitmap(canvas, scale(head1.right, scale), verticalOffset + 0 * scale, horizontalOffset + 0 * scale)
		drawBitmap(canvas, scale(rightArm1.right, scale), verticalOffset + 2 * scale, horizontalOffset + 8 * scale)
		drawBitmap(canvas, scale(rightLeg1.right, scale), verticalOffset + 2 * scale, horizontalOffset + 20 * scale)

		if (isSlim) {
			val v2 = v * 1.125f
			drawBitmap(canvas, scale(rightArm2.right, v2), 2 * scale, 8 * scale)
			drawBitmap(canvas, scale(rightLeg2.right, v2), 2 * scale, 20 * scale)
			drawBitmap(canvas, scale(head2.right, v2), 0 * scale, 0 * scale)
		}

		return bitmap
	}

	/**
	 * Same layout as getRight, using each part's left face and the left arm and leg.
	 */
	@JvmStatic
	fun CreateSkin.getLeft(isSlim: Boolean): Bitmap {
		val scale = getBaseScale(isSlim)
		val width = (8 + getHorizontalOffset(isSlim)) * scale
		val height = (32 + getVerticalOffset(isSlim)) * scale
		val v = scale.toFloat()
		val horizontalOffset = getHorizontalOffset(isSlim) / 2
		val verticalOffset = getVerticalOffset(isSlim) / 2

		val (bitmap, canvas) = createBitmap(width, height)

		drawBitmap(canvas, scale(head1.left, scale), verticalOffset + 0 * scale, horizontalOffset + 0 * scale)
		drawBitmap(canvas, scale(leftArm1.left, scale), verticalOffset + 2 * scale, horizontalOffset + 8 * scale)
		drawBitmap(canvas, scale(leftLeg1.left, scale), verticalOffset + 2 * scale, horizontalOffset + 20 * scale)

		if (isSlim) {
			val v2 = v * 1.125f
			drawBitmap(canvas, scale(leftArm2.left, v2), 2 * scale, 8 * scale)
			drawBitmap(canvas, scale(leftLeg2.left, v2), 2 * scale, 20 * scale)
			drawBitmap(canvas, scale(head2.left, v2), 0 * scale, 0 * scale)
		}

		return bitmap
	}

	/**
	 * Drawing with a null Paint uses the canvas defaults.
	 */
	private fun drawBitmap(canvas: Canvas, bitmap: Bitmap, x: Int, y: Int) {
		canvas.drawBitmap(bitmap, x.toFloat(), y.toFloat(), null)
	}

	/**
	 * The Float overload serves the second set's 1.125 factor, and the Int overload serves the
	 * base scale.
	 */
	private fun scale(bitmap: Bitmap, scale: Float): Bitmap {
		return ImageUtils.scaleBitmap(bitmap, scale)
	}

	private fun scale(bitmap: Bitmap, scale: Int): Bitmap {
		return ImageUtils.scaleBitmap(bitmap, scale)
	}

	private fun createBitmap(width: Int, height: Int): Pair<Bitmap, Canvas> {
		// A new ARGB_8888 bitmap starts fully transparent, so cells no part covers stay clear; the
		// Canvas draws into this same bitmap, which each view returns.
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		return bitmap to Canvas(bitmap)
	}

	/**
	 * Slim multiplies every grid coordinate and part size by 4; otherwise grid positions equal
	 * pixel positions.
	 */
	private fun getBaseScale(isSlim: Boolean) = if (isSlim) 4 else 1

	private fun getHorizontalOffset(isSlim: Boolean) = if (isSlim) 2 else 0

	private fun getVerticalOffset(isSlim: Boolean) = if (isSlim) 4 else 0
}
