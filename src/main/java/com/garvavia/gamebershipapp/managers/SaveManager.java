/*
 * Stores and restores single objects with Java serialization, either in a Gamebership folder on
 * external storage or in the app's private internal storage. The pair that takes pImportant builds
 * the external path from the name and delegates to the path-based pair. The name-only pair uses
 * Context.openFileOutput and openFileInput. Every failure is logged and swallowed, so Save gives
 * no error signal and Load returns null.
 */
package com.garvavia.gamebershipapp.managers;

import android.content.Context;
import android.os.Environment;

import com.garvavia.gamebershipapp.utils.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SaveManager {
	final static String TAG = "SaveManager";

	public static void Save (Context pContext, String pName, Object pData, Boolean pImportant){
		String mPath = Environment.getExternalStorageDirectory()+"/Gamebership/"+pName;
		Save(pContext, mPath, pName, pData);
	}

	public static Object Load (Context pContext, String pName, Boolean pImportant){
		String mPath = Environment.getExternalStorageDirectory()+"/Gamebership/"+pName;
		return Load(pContext, mPath, pName);
	}

	/**
	 * Overwrites any existing file at pPath. pData and everything it references must be
	 * Serializable, or writeObject throws NotSerializableException, which is logged as an
	 * IOException.
	 */
	public static void Save (Context pContext, String pPath, String pName, Object pData){
		File obj = new File(pPath);
		ObjectOutputStream oos;
		// The file is closed by the try, also when writing fails.
		try (FileOutputStream fos = new FileOutputStream(obj)) {
			oos = new ObjectOutputStream(fos);
			oos.writeObject(pData);
			oos.flush();
            oos.close();
			fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
			LOG.e(TAG, e.toString());
		} catch (IOException e) {
			LOG.e(TAG, e.toString());
		}
	}

	/**
	 * Returns null both when the stored object was null and when reading failed, for example
	 * because the file is missing or the stored class is not on the classpath.
	 */
	public static Object Load (Context pContext, String pPath, String pName){
		File obj = new File(pPath);
		ObjectInputStream ois;
		try (FileInputStream fis = new FileInputStream(obj)) {
			ois = new ObjectInputStream(fis);
			Object mData = ois.readObject();
			ois.close();
			return mData;
        } catch (IOException e) {
			LOG.e(TAG, e.toString());
		} catch (ClassNotFoundException e) {
			LOG.e(TAG, e.toString());
		}

		return null;
	}

    public static void Save (Context pContext, String pName, Object pData){
        ObjectOutputStream oos;
        // MODE_PRIVATE keeps the file readable only by this app and replaces an existing file of
        // the same name.
        try (FileOutputStream fos = pContext.openFileOutput(pName, Context.MODE_PRIVATE)) {
            oos = new ObjectOutputStream(fos);
            oos.writeObject(pData);
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            LOG.e(TAG, e.toString());
        } catch (IOException e) {
            LOG.e(TAG, e.toString());
        }
    }

    public static Object Load (Context pContext, String pName){
        ObjectInputStream ois;
        try (FileInputStream fis = pContext.openFileInput(pName)) {
            ois = new ObjectInputStream(fis);
            Object mData = ois.readObject();
            ois.close();
            fis.close();
            return mData;
        } catch (FileNotFoundException e) {
            LOG.e(TAG, e.toString());
        } catch (IOException e) {
            LOG.e(TAG, e.toString());
        } catch (ClassNotFoundException e) {
            LOG.e(TAG, e.toString());
        }

        return null;
    }
}
