package com.melritix.lanet.commons.core.security.authc;

import com.melritix.commons.util.ValidationUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Generates a password based on the specified PasswordConstraints.
 */
public class PasswordGenerator {

    /**
     * SecureRandom is used so the chosen characters cannot be predicted from earlier output.
     */
    private final Random random = new SecureRandom();
    private final PasswordConstraints constraints;

    /**
     * @param constraints the constraints the the resulting password shall adhere to.
     */
    public PasswordGenerator(PasswordConstraints constraints) {
        ValidationUtils.checkNull(constraints);
        this.constraints = constraints;
    }

    /**
     * Creates a random password based on the constraints.
     *
     * @return a randomly generated password, partially compliant to the basic rules
     * of the password constraints.
     */
    public String generatePassword() {
        final int requiredLowerCase = this.constraints.getRequiredLowerCase();
        final int requiredNonAlphaNumeric = this.constraints.getRequiredNonAlphaNumeric();
        final int requiredNumeric = this.constraints.getRequiredNumeric();
        final int requiredUpperCase = this.constraints.getRequiredUpperCase();
        final int requiredMinimumLength = this.constraints.getRequiredMinimumLength();

        StringBuilder password = new StringBuilder();
        // Each required class is added as one block. The shuffle at the end breaks up that order.
        password.append(generateRandomString(requiredLowerCase, this::generateRandomLowerCaseCharacter));
        password.append(generateRandomString(requiredNonAlphaNumeric, this::generateRandomNonAlphaNumeric));
        // Each value is an Integer from 0 to 9, which adds exactly one character.
        password.append(generateRandomString(requiredNumeric, () -> random.nextInt(10)));
        password.append(generateRandomString(requiredUpperCase, this::generateRandomUpperCaseCharacter));

        // Only the missing length is filled, using lower case letters. With the default
        // constraints every count is -1, so all 5 characters are filler.
        final int remainingCharacters = requiredMinimumLength - password.length();
        if (remainingCharacters > 0) {
            password.append(generateRandomString(remainingCharacters, this::generateRandomLowerCaseCharacter));
        }
        return shuffleCharacters(password.toString());
    }

    /**
     * Null or empty input comes back unchanged. Otherwise the characters are boxed into a list so
     * Collections.shuffle can reorder them.
     */
    private static String shuffleCharacters(String string) {
        if (string == null) {
            return null;
        }

        if (string.length() == 0) {
            return string;
        }

        List<Character> characterList = new ArrayList<>(string.length());
        for (char currentChar : string.toCharArray()) {
            characterList.add(currentChar);
        }

        // This overload draws from its own default random source, not the random field.
        Collections.shuffle(characterList);

        return characterList.stream().map(Object::toString).collect(Collectors.joining());
    }

    private String generateRandomString(int length, Supplier<?> generator) {
        StringBuilder builder = new StringBuilder();
        // A length of zero or less gives an empty string, so a requirement of -1 adds nothing.
        if (length > 0) {
            while (builder.length() < length) {
                builder.append(generator.get());
            }
        }
        // We account for the case when our generator insists on adding multiple characters per
        // iteration and we overfill the length.  Can be useful to think of generating and using
        // a "whole word", and may make little semantic sense to split them up.
        if (builder.length() > length) {
            return builder.substring(0, Math.max(length, 0));
        } else {
            return builder.toString();
        }
    }

    private char generateRandomLowerCaseCharacter() {
        return (char) (random.nextInt(26) + 'a');
    }

    private char generateRandomUpperCaseCharacter() {
        return (char) (random.nextInt(26) + 'A');
    }

    private char generateRandomNonAlphaNumeric() {
        char[] validNonAlphaNumeric = {'!', '@', '#'};
        return validNonAlphaNumeric[random.nextInt(validNonAlphaNumeric.length)];
    }
}
