/*
 * Lazily creates one shared instance, rechecking the volatile field under a class lock so
 * concurrent first calls make only one. Every getInstance call sets the caller's myVariable to
 * true.
 */
package com.example.eltanor;

public class MySingleton implements Runnable {

	private static volatile MySingleton instance = null;
	private static volatile boolean isRunning = false;

	private MySingleton() {

	}

	public static MySingleton getInstance(MainActivity mainActivity){

		if (instance == null) {
			synchronized (MySingleton.class) {
				if (instance == null) {
					instance = new MySingleton();
				}
			}
		}

		mainActivity.myVariable = true;

		return instance;

	}

	public void run() {
		if (!isRunning) {

			synchronized (this) {
				if (!isRunning) {

					isRunning = true;


				}
			}


		}

	}

}
