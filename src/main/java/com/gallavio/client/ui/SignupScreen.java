package com.gallavio.client.ui;

/**
 * API for the signup screen.
 */
public interface SignupScreen extends AccountScreen {

    /**
     * Return the captcha token.
     *
     * @return the captcha token
     */
    public String getCaptchaToken();

    /**
     * Set the captcha token
     *
     * @param token the captcha token
     */
    public void setCaptchaToken(String token);

    /**
     * Set the captcha image
     *
     * @param bytes the captchal image
     */
    public void setCaptchaImage(byte[] bytes);

    /**
     * Prompt for captcha. Called by the controller in case the user has to
     * input a captcha.
     */
    public void promptCaptcha();

    /**
     * Prompt for confirmation account.
     * Called by the controller when the user has wait for confirmation account
     *
     */
    public void promptSmsWait();

    /**
     * Prompt for credentials.
     */
    public void promptCredentials();

    /**
     * Add the show password checkbox to the screen.
     *
     * @param showPassword true if the password is shown as plain text
     */
    public void addShowPasswordField(boolean showPassword);

    /**
     * Return true if the password field is defined as visibile
     *
     * @return true if the password is shown as plain text
     */
    public boolean isPasswordShowed();

}
