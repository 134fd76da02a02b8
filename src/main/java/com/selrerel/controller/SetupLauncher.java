/*
 * Entry point that passes the command-line arguments straight to SetupApp.main.
 */
package com.selrerel.controller;

public class SetupLauncher {
	
    public static void main(String[] args) {
        SetupApp.main(args);
    }
}
