package com.beldetia.api.parse;

/**
 * UserAppLoginConfirm
 */
public class AppLoginConfirm extends RegisterNewAccount {
}
