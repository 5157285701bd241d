/*
 * Animates a card swiping across a phone image on a transparent surface drawn from its own thread.
 * The constructor starts RenderThread, which loads the bitmaps and computes their vertical layout
 * in init. It then loops through update, which locks the canvas and hands it to paint. Each frame
 * moves the card right until it passes 80% of the screen width, pauses, then eases it back to zero
 * and starts again. doDestroy ends the loop and recycles the bitmaps one second later.
 */
package com.midario.zztong.hp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.ZZTong;

public class SwiperCardView extends SurfaceView{
	/**
	 * Counts paint calls; it is static, so all instances share it and each constructor resets it.
	 */
	public static int frameCount = 0;

	SurfaceHolder surfaceHolder;

	Bitmap cardImage;
	Bitmap titleImage;
	private Bitmap navigation_bar_bg;
	Bitmap vposImage;
	Bitmap phoneImage;
	private int topPosition = 0;
	private int spacePostion = 0;
	private boolean isBack = false;
	public SwiperCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceHolder=this.getHolder();
		// A transparent format with the surface on top lets the cleared background show what lies
		// under the view.
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		setFocusable(true);
		setZOrderOnTop(true);
		frameCount = 0;
		// The thread starts before the surface exists; update waits in 100 ms steps until
		// lockCanvas returns a canvas.
		thread = new RenderThread();
		thread.start();	
	}
	
	/**
	 * 线程
	 */
	class RenderThread extends Thread {
		/**
		 * volatile so that doDestroy clearing it from another thread is seen by the loop.
		 */
		public volatile boolean running = true;
		
		public RenderThread() {
			super("SwiperCardView");
		}
		
		@Override
		public void run() {
			init();
			// Runs until doDestroy clears running. No delay is added while canvases can be locked.
			while (running) {
				update();
			}
		}
	}
	
	float cardOffset = 0;
	
	final void init() {
		cardImage = BitmapFactory.decodeResource(getResources(), R.drawable.card);
		navigation_bar_bg = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_bar_bg);
		titleImage = BitmapFactory.decodeResource(getResources(), R.drawable.skts);
		vposImage = BitmapFactory.decodeResource(getResources(), R.drawable.shuacardtop);
		phoneImage = BitmapFactory.decodeResource(getResources(), R.drawable.shuacardbot);
	
		spacePostion = getResources().getDimensionPixelSize(R.dimen.title_dimen);
		// Half of what ZZTong.screenHeight leaves after title, phone, half the card, spacing and nav bar. With
		// 1280, 100, 300, 200, 40 and 80 this gives 280.
		topPosition = (ZZTong.screenHeight -titleImage.getHeight() - phoneImage.getHeight()-cardImage.getHeight()/2 - spacePostion - navigation_bar_bg.getHeight())/2;
		// Only the bar's height is needed, so its bitmap is freed right after the layout math.
		navigation_bar_bg.recycle();
		navigation_bar_bg = null;
	}
	private void paint(Canvas canvas) {
		try {
			frameCount++;
			if (surfaceHolder == null) {
				return;
			}
			if (canvas == null || cardImage == null 
					|| cardImage.isRecycled() || titleImage == null 
					|| titleImage.isRecycled()|| vposImage == null 
					|| vposImage.isRecycled()|| phoneImage == null 
					|| phoneImage.isRecycled()) {
				return;
			}
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 清楚背景
			Paint paint = new Paint();
			paint.setAntiAlias(true);// 抗锯齿
			paint.setDither(true); // 设置防抖动

			Matrix matrix = new Matrix();
			// Easing back removes a fifth of the offset per frame, at least 1 px: 100 goes to 80,
			// 64, 51.2 and so on, and once it reaches 0 the forward step in the same frame
			// restarts the slide.
			if(isBack){
				if((cardOffset / 5) <= 1){
					cardOffset -= 1;
				}else{
					cardOffset -= (cardOffset / 5);
				}
				if(cardOffset <= 0){
					cardOffset = 0;
					isBack = false;
				}
			}
			// Forward step is 2 dp, so at density 2 the card moves 4 px per frame.
			if(!isBack)cardOffset += (2 * getResources().getDisplayMetrics().density);
			//显示V字标识
			canvas.drawBitmap(vposImage, (ZZTong.screenWidth - phoneImage.getWidth())/2, topPosition+titleImage.getHeight()+spacePostion+cardImage.getHeight()/2-vposImage.getHeight(), paint);
			matrix.postTranslate(cardOffset, topPosition+titleImage.getHeight()+spacePostion+cardImage.getHeight()/3-vposImage.getHeight());
			if (cardImage == null || cardImage.isRecycled() 
					|| vposImage == null || vposImage.isRecycled()) {
				return;
			}
			canvas.drawBitmap(cardImage, matrix, paint);
			// Past 80% of the screen width (576 px on a 720 px screen) the thread sleeps 200 ms
			// holding the locked canvas, and easing back starts next frame.
			if(cardOffset > ZZTong.screenWidth * 0.8){
				Thread.sleep(200);
				isBack = true;
			}
			canvas.drawBitmap(titleImage, (ZZTong.screenWidth - titleImage.getWidth())/2 , topPosition, paint);
			if (phoneImage == null || phoneImage.isRecycled()) {
				return;
			}
			// Drawn last, so the phone image covers the card where they overlap.
			canvas.drawBitmap(phoneImage, (ZZTong.screenWidth - phoneImage.getWidth())/2, topPosition+titleImage.getHeight()+spacePostion+cardImage.getHeight()/2, paint);
	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Posting here unlocks the canvas that update locked even when paint returns early or
			// throws.
			if (canvas != null) {
				try {
					surfaceHolder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {
				}
			}
		}
	}
	
	private RenderThread thread = null;
	
	final void update() {
		Canvas canvas = null;
		try {
			canvas = surfaceHolder.lockCanvas(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (canvas != null) {
			paint(canvas);
		} else {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void doDestroy() {
		try {
			thread.running = false;
			// Recycling waits 1 s so a frame in progress on the render thread can end; paint skips
			// drawing once a bitmap is null or recycled.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(cardImage != null && !cardImage.isRecycled()){
						cardImage.recycle();
						cardImage = null;
					}
					if(titleImage != null && !titleImage.isRecycled()){
						titleImage.recycle();
						titleImage = null;
					}
					if(vposImage != null && !vposImage.isRecycled()){
						vposImage.recycle();
						vposImage = null;
					}
					if(phoneImage != null && !phoneImage.isRecycled()){
						phoneImage.recycle();
						phoneImage = null;
					}
					System.gc();
				}
			}, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
