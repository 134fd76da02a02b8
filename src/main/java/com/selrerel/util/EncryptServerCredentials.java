package com.selrerel.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.Firmware;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class EncryptServerCredentials {
	
	private static final int GCM_IV_LENGTH = 12;
	/**
	 * This method decrypts the encrypted string and returns the array of string, required to pass
	 * to the credential interface.
	 * 
	 * @param encrptedString encrypted server credentials
	 * @return String[] 
	 * 	string array will contain the username @ index 0 and password @ index 1.
	 */
	
	public static String[] decryptBasicAuthStr(String encrptedString, String ssOrProxy) {
		String decrpytedString = null;
		String [] credential = new String[2];
		//check if encrypted string exist
		if (encrptedString != null && !encrptedString.isBlank()) {
			//get encryption algorithm key which are using for encryption and decryption
			byte[] SECRET_KEY = getPasswordForAES();
			//check if encryption key exist on local machine
			if (SECRET_KEY != null) {
				//convert byte[] to SecretKey
				SecretKey secretKey = new SecretKeySpec(SECRET_KEY, "AES");
				//decrypt the credential
				decrpytedString = decrypt(secretKey, encrptedString);
				if (decrpytedString == null) {
					System.out.println("Unable to decrypt the stored credential. It may have been generated on a different machine; re-enter it to regenerate the encrypted value.");
					return credential;
				}
				String seprator = ":#delinea-seprator:#";
				//split the credential into array of string
				String[] split = decrpytedString.split(seprator,2);
				if (split.length < 2) {
					System.out.println("Decrypted credential is malformed");
					return credential;
				}
				
				credential[0] = split[0];
				credential[1] = split[1];
			} else {
				System.out.println("Not able to get password for encryption algorithm");
			}
			
		}
		return credential;
	}
	
	/**
	 * Decrypt the message with the given secret key
	 * 
	 * @param secretKey secretkey which is used for encryption and decryption
	 * @param cipherText encrypted data
	 */
	public static String decrypt(SecretKey secretKey, String cipherText) {
		String output = null;
		byte [] cipherMessage = null;
		try {
			//convert base64 string to bytes
			cipherMessage = Base64.getDecoder().decode(cipherText);
			
			//Get Cipher Instance
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		     
			//the IV is stored in the first bytes of the message
			AlgorithmParameterSpec gcmIv = new GCMParameterSpec(128, cipherMessage, 0, GCM_IV_LENGTH);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmIv);
			 
			byte[] plainText = cipher.doFinal(cipherMessage, GCM_IV_LENGTH,
					cipherMessage.length - GCM_IV_LENGTH);
			output = new String(plainText, StandardCharsets.UTF_8);
		}catch (Exception e) {
			System.out.println("Unable to decrypt the password");
		}
		return output;
	}
	
	
	/**
	 * Take the username and password method parameters and encrypt them with the key
	 * which is returned from the getPasswordForAES() method.
	 * return the base64String
	 * 
	 * @param username plain text username
	 * @param password plain text password
	 * @return Base64String Encrypted string of the method parameters 
	 */
	public static String encryptedString(String username, String password) {
		String Base64String = null;
		if(!username.isBlank() &&  !password.isBlank()) {
			try {
				String seprator = ":#delinea-seprator:#"; 
				//join username and password to encrypt it
				String UserCredential = username + seprator + password;
				
				//get encryption algorithm key which are using for encryption and decryption
				byte [] SECRET_KEY = getPasswordForAES();
				if(SECRET_KEY != null) {
					//convert byte[] to SecretKey
					SecretKey secretKey = new SecretKeySpec(SECRET_KEY, "AES");
					//encrypt the credential
					byte[] cipherMessage = encrypt(UserCredential, secretKey);
					//converting the encrypted byte to string
					Base64String = Base64.getEncoder().encodeToString(cipherMessage);
				}
				
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}	
		}
		return Base64String;
	}
	
	/**
	 * This method is used to retrive the hardware details 
	 * from that hardware details it will create the password for encryption algorithm 
	 * 
	 * return the byte array to the caller method
	 * @return byte [] password for encryption algorithm
	 */
	public static byte [] getPasswordForAES() {
		byte [] password = null;
		try {
			String hardwarePassword = getHardwareDetails();
			if(hardwarePassword.isEmpty() || hardwarePassword == null ) {
				password = null;
			}else {
				password = getSHA(hardwarePassword);
			}
		}catch (Exception e) {
			password = null;
			System.out.println("Not able to get password for encryption algorithm");
		}
		return password;
		
	}
	
	/**
	 * Encrypt the message with the given secret key
	 * 
	 * @param plainText plain text to encrypt
	 * @param secretKey secret key which is generated from the hardware details
	 */
	public static byte[] encrypt(String plainText, SecretKey secretKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
           
            // Always use a fresh random IV
            SecureRandom rng = new SecureRandom();
            byte[] iv = new byte[GCM_IV_LENGTH];
            rng.nextBytes(iv);
            //create the GCMParameterSpec for encryption and decryption
			GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);
			//take encryption cipher mode to do encryption
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
			//encryption
			byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			//prepend the IV to the encrypted bytes
			ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + cipherText.length);
			byteBuffer.put(iv);
			byteBuffer.put(cipherText);
			return byteBuffer.array();
			
        } catch (Exception e) {
        	System.out.println("Error while encrypting Secret Server Credentials");
        }
        return new byte[0];
    }
	
	/**
	 * This method returns the system hardware details. 
	 * 1. CPU name, vendor and family
	 * 2. Motherboard manufacturer and version
	 * 3. Disk models and names
	 * 4. BIOS version, description and manufacturer
	 * 
	 * return hardwaredetails in string format to caller method
	 * @return string hardware details 
	 */
	public static String getHardwareDetails() {
		SystemInfo systemInfo = new SystemInfo();
		HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
		//get the computersystem from hardwareAbstractionLayer
		ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();
		//get the processor from hardwareAbstractionLayer
		CentralProcessor centralProcessor = hardwareAbstractionLayer.getProcessor();
		//get the Processoridentifier from the processor
		CentralProcessor.ProcessorIdentifier processorIdentifier = centralProcessor.getProcessorIdentifier();
		//get the CPU family
		String CPUFamily =  processorIdentifier.getFamily();
		//get the cpu name
		String CPUname = processorIdentifier.getName();
		//get the cpu vendor
		String CPUVender = processorIdentifier.getVendor();
		//join the processor/cpu details to create one string
		String CPUDetails = CPUname + CPUVender + CPUFamily;
		//baseboard hardware details
		
		//get the baseboard from computersystem 
		Baseboard baseboard = computerSystem.getBaseboard();
		//get the motherboard manufacturer name
		String BoardVender =baseboard.getManufacturer();
		//get the motherboard version
		String BoardVersion = baseboard.getVersion();
		String MotherBoardDetails = BoardVender + BoardVersion;
		//hard disks details
		
		//get the disk stores from hardwareAbstractionLayer
		List<HWDiskStore> hwDiskStores = hardwareAbstractionLayer.getDiskStores();
		//join the model and name of every hard disk
		String HDDetails = "";
		for (HWDiskStore Store : hwDiskStores) {
			String HDModel = Store.getModel();
			String HDName = Store.getName();
			HDDetails +=  HDModel + HDName;
		}
		//bios details
		
		//get the bios/firmware from computersystem
		Firmware firmware = computerSystem.getFirmware();
		//get the bios version
		String BIOSVersion =  firmware.getVersion();
		//get the bios description
		String BIOSDescription = firmware.getDescription();
		//get the bios manufacturer name
		String BIOSManufacture = firmware.getManufacturer();
		String BIOSDetails = BIOSVersion + BIOSDescription + BIOSManufacture;
		String Hardwarestring = CPUDetails + MotherBoardDetails + HDDetails + BIOSDetails;
		return Hardwarestring;
		
	}
	
	/**
	 * This will takes the hardware details and returns the SHA of mention string
	 * 
	 * 
	 * return byte [] SHA byte array which will use to create secret key
	 * @return byte [] SHA of string
	 */
	public static byte [] getSHA(String input) throws NoSuchAlgorithmException{
        try {
  
            MessageDigest md = MessageDigest.getInstance("SHA-256");
  
            return md.digest(input.getBytes(StandardCharsets.UTF_8));
        }
  
        catch (NoSuchAlgorithmException e) {
            System.out.println("Something went wrong with SHA algorithm");
            return new byte[0];
        }
    }
	

}
