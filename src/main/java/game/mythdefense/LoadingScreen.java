/*
 * Shows a loading screen that fades in sprite 0, then a background image and two text labels, and
 * finally moves on to screen 1. onIdle drives the sequence through delayed renderer tasks. The
 * first task, after 0.6, builds the image and labels transparent. From inside it, a task at 0.2
 * hides sprite 0 and fades them in, and a task at 0.6 starts the transition. onDraw and onUpdate
 * cope with the image and labels not existing yet through the -1 and null checks, and unload
 * releases them. The static saved world, stage and level are reset to -1 whenever the screen
 * finishes loading.
 */
package game.mythdefense;

import app.input.EventQueue;
import game.engine.GameView;
import game.engine.SpriteManager;
import game.engine.SpritePool;

// Loading screen with background image and title text
public class LoadingScreen extends SpriteManager {
	/**
	 * -1 means no image is loaded, and every use checks for it.
	 */
	private int backgroundTexture = -1;
	private game.engine.TextLabel titleLabel = null;
	private game.engine.TextLabel subtitleLabel = null;
	public static int savedWorld = -1;
	public static int savedStage = -1;
	public static int savedLevel = -1;

	@Override
	public void onDraw() {
		// draw the overlay sprite, background and labels
		game.engine.GameState.renderer.clear(0);
		SpritePool.draw(spriteIds[0]);
		if(backgroundTexture != -1) SpritePool.draw(backgroundTexture);
		if(titleLabel != null) titleLabel.show();
		if(subtitleLabel != null) subtitleLabel.show();
		limitFrameRate(34);
	}

	@Override
	public boolean onCommand(EventQueue.Event event) {
		return false;
	}

	@Override
	public void unload() {
		GameView.saveFlag((byte) 2);
		SpritePool.release(backgroundTexture);
		if(titleLabel != null) titleLabel.clearSprite();
		if(subtitleLabel != null) subtitleLabel.clearSprite();
		titleLabel = null;
		subtitleLabel = null;
		super.unload();
	}

	@Override
	public void onLoaded() {
		LoadingScreen.savedWorld = -1;
		LoadingScreen.savedStage = -1;
		LoadingScreen.savedLevel = -1;
	}

	@Override
	public void onIdle() {
		// Sprite 0 is centred, set fully transparent and then faded to opaque over 0.3, so
		// something shows while the image loads.
		SpritePool.centerPivot(spriteIds[0]);
		moveSprite(0, game.engine.GameState.surfaceWidth / 2, game.engine.GameState.surfaceHeight / 2);
		setSpriteColor(0, 1f, 1f, 1f, 0f);
		setSpriteVisible(0, true);
		fadeSpriteColor(0, 1f, 1f, 1f, 1f, 0.3f);

		GameManager.renderer.schedule(this, new Runnable() {
			
			@Override
			public void run() {
				// scale stays 1 when the image fails to load, so the labels fall back to full size
				// measured from the screen origin.
				float scale = 1f;
				backgroundTexture = SpritePool.loadSprite("img/loading/noa.jpg", 1, false, 1.0f);
				if(backgroundTexture != -1) {
					SpritePool.blendFlags[backgroundTexture] = 2;
					SpritePool.renderMode[backgroundTexture] = 0;
					// fit the image to the screen without enlarging it
					scale = game.engine.GameState.surfaceWidth / SpritePool.width[backgroundTexture];
					float h = SpritePool.height[backgroundTexture]*scale;
					// Trace: a 1024x768 image on an 800x480 surface first gets 800/1024 = 0.78125.
					// The resulting height of 600 exceeds 480, so scale becomes 480/768 = 0.625.
					// The image is then centred at x = (800 - 640)/2 = 80, y = 0.
					if(h > game.engine.GameState.surfaceHeight) scale = game.engine.GameState.surfaceHeight / SpritePool.height[backgroundTexture];
					if(scale > 1f) scale = 1f;
					SpritePool.scaleX[backgroundTexture] = scale;
					SpritePool.scaleY[backgroundTexture] = scale;
					SpritePool.posX[backgroundTexture] = (int)((game.engine.GameState.surfaceWidth - SpritePool.width[backgroundTexture]*scale)/2f) ;
					SpritePool.posY[backgroundTexture] = (int)((game.engine.GameState.surfaceHeight - SpritePool.height[backgroundTexture]*scale)/2f) ;
					SpritePool.setAnimation(backgroundTexture, 3, 0f, 0, 1f, 1f, 1f, 0f, true);
					// The image starts hidden and transparent so the nested task can reveal it,
					// while sprite 0 begins fading out over 0.2.
					SpritePool.visible[backgroundTexture] = false;
					SpritePool.notifyChanged(backgroundTexture);
					fadeSpriteColor(0, 1f, 1f, 1f, 0f, 0.2f);
				}
				
				titleLabel = new game.engine.TextLabel();
				subtitleLabel = new game.engine.TextLabel();

				Localization.identity("fonts/mainfont.ttf");
				titleLabel.setFont("fonts/mainfont.ttf", null);
				titleLabel.setTextAttributes(45f*scale, -1, 2);
				int[] gradient = {0xFF82BBF7, 0xFFFFFFFF};
				float[] offsets = {0f, 1f};
				titleLabel.setShadowAndGradient(0xFF6D7BA8, (int)(6f*scale), 0.0f, gradient, offsets);

				Localization.identity("fonts/mainfont.ttf");
				subtitleLabel.setFont("fonts/mainfont.ttf", null);
				subtitleLabel.setTextAttributes(45f*scale, -1, 0);
				subtitleLabel.setShadowAndGradient(0xFF6D7BA8, (int)(6f*scale), 0.0f, gradient, offsets);

				titleLabel.setText(Localization.getString(375));
				subtitleLabel.setText(Localization.getString(376));
				
				int ox = 0;
				int oy = 0;
				if(backgroundTexture != -1) {
					ox = (int) SpritePool.posX[backgroundTexture];
					oy = (int) SpritePool.posY[backgroundTexture];
				}
				// The offsets are in the image's unscaled pixels, scaled and added to its top-left
				// corner so the text stays over the same spot at any size. With scale 0.625 and
				// the origin at 80,0, the title lands at 258,185.
				titleLabel.setPosition((int)(ox + 285f*scale), (int)(oy + 297f*scale));
				subtitleLabel.setPosition((int)(ox + 410f*scale), (int)(oy + 297f*scale));
				// Both labels start transparent and are faded in by the nested task below.
				SpritePool.setAnimation(titleLabel.getSpriteId(), 3, 0f, 0, 1f, 1f, 1f, 0f, true);
				SpritePool.setAnimation(subtitleLabel.getSpriteId(), 3, 0f, 0, 1f, 1f, 1f, 0f, true);

				// fade in background image after sprite is drawn
				GameManager.renderer.schedule(this, new Runnable() {
					
					@Override
					public void run() {
						setSpriteVisible(0, false);
						if(backgroundTexture != -1) {
							SpritePool.visible[backgroundTexture] = true;
							SpritePool.setAnimation(backgroundTexture, 3, 0.2f, 0, 1f, 1f, 1f, 1f, true);
						}
						SpritePool.setAnimation(titleLabel.getSpriteId(), 3, 0.2f, 0, 1f, 1f, 1f, 1f, true);
						SpritePool.setAnimation(subtitleLabel.getSpriteId(), 3, 0.2f, 0, 1f, 1f, 1f, 1f, true);
					}
				}, 0.2f);
				
				// The delay of 0.6 here is longer than the 0.2 of the fade-in task scheduled just
				// above it.
				GameManager.renderer.schedule(this, new Runnable() {
					
					@Override
					public void run() {
						// continue to the game screen after the fade-in
						GameManager.resourceManager.transitionTo((byte) 1);
					}
				}, 0.6f);
			}
		}, 0.6f);
	}

	@Override
	public void onUpdate(float delta) {
		// Every frame advances all sprites so the timed fades progress; the image and labels are
		// advanced separately.
		advanceSprites(delta);
		if(backgroundTexture != -1) {
			SpritePool.advance(backgroundTexture, delta);
		}
		if(titleLabel != null) SpritePool.advance(titleLabel.getSpriteId(), delta);
		if(subtitleLabel != null) SpritePool.advance(subtitleLabel.getSpriteId(), delta);		
	}
}
