/*
 * Keeps one MediaPlayer per sound in a static map that Init fills. Play, Stop and Reset look up
 * the player and swallow any exception, so a sound with no player, such as DOWNLOAD, or any call
 * before Init, does nothing.
 */
package com.garvavia.gamebershipapp.managers;

import android.content.Context;
import android.media.MediaPlayer;

import com.garvavia.gamebershipapp.R;

import java.util.HashMap;
import java.util.Map;

public class SoundManager {


	static Map<e_sfx, MediaPlayer> sfxMap = new HashMap<e_sfx, MediaPlayer>();
	
	public enum e_sfx{
		BUTTON_CLICK,
		SWIPE,
		POPUP_LOADING,
		DOWNLOAD,
	}
	
	public static void Init(Context pContext){
		
		sfxMap.put(e_sfx.BUTTON_CLICK,		 MediaPlayer.create(pContext, R.raw.sfx_button_click));
		sfxMap.put(e_sfx.SWIPE,				 MediaPlayer.create(pContext, R.raw.sfx_swipe));
		// The swipe and loading sounds loop until Stop is called.
		sfxMap.get(e_sfx.SWIPE).setLooping(true);
		sfxMap.put(e_sfx.POPUP_LOADING, 	 MediaPlayer.create(pContext, R.raw.sfx_connecting));
		sfxMap.get(e_sfx.POPUP_LOADING).setLooping(true);
	}
	
	public static void Play(e_sfx pSoundID){
		try{
			sfxMap.get(pSoundID).start();
		}catch (Exception e){
			
		}
	   
	}
	
	public static void Reset(e_sfx pSoundID){
		try{
		    sfxMap.get(pSoundID).reset();
		}catch (Exception e){
			
		}
	   
	}
	
	public static void Stop(e_sfx pSoundID){
		try{
			sfxMap.get(pSoundID).stop();
		}catch (Exception e){
			
		}
	}
	
}
