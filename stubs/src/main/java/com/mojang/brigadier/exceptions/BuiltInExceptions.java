// Stand-in for Brigadier's BuiltInExceptions (com.mojang.brigadier.exceptions): the parser's own error kinds.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private static DynamicCommandExceptionType dyn(String fmt) { return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(fmt, a))); }
    private static SimpleCommandExceptionType simple(String m) { return new SimpleCommandExceptionType(new LiteralMessage(m)); }
    private static Dynamic2CommandExceptionType dyn2(String fmt) { return new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format(fmt, a, b))); }

    /**
     * The too-low and too-high types are each shared by the integer, long, float and double
     * getters below. So getType() cannot tell those kinds apart here, and every such message
     * begins with Value. Brigadier gives each kind its own type, worded Integer, Long, Float or
     * Double.
     */
    private final Dynamic2CommandExceptionType tooLow = dyn2("Value must not be less than %2$s, found %1$s");
    private final Dynamic2CommandExceptionType tooHigh = dyn2("Value must not be more than %2$s, found %1$s");
    private final DynamicCommandExceptionType literalIncorrect = dyn("Expected literal %s");
    private final SimpleCommandExceptionType expectedStartOfQuote = simple("Expected quote to start a string");
    private final SimpleCommandExceptionType expectedEndOfQuote = simple("Unclosed quoted string");
    private final DynamicCommandExceptionType invalidEscape = dyn("Invalid escape sequence '%s' in quoted string");
    private final DynamicCommandExceptionType invalidBool = dyn("Invalid bool, expected true or false but found '%s'");
    private final DynamicCommandExceptionType invalidInt = dyn("Invalid integer '%s'");
    private final SimpleCommandExceptionType expectedInt = simple("Expected integer");
    private final DynamicCommandExceptionType invalidLong = dyn("Invalid long '%s'");
    private final SimpleCommandExceptionType expectedLong = simple("Expected long");
    private final DynamicCommandExceptionType invalidDouble = dyn("Invalid double '%s'");
    private final SimpleCommandExceptionType expectedDouble = simple("Expected double");
    private final DynamicCommandExceptionType invalidFloat = dyn("Invalid float '%s'");
    private final SimpleCommandExceptionType expectedFloat = simple("Expected float");
    private final SimpleCommandExceptionType expectedBool = simple("Expected bool");
    private final DynamicCommandExceptionType expectedSymbol = dyn("Expected '%s'");
    private final SimpleCommandExceptionType unknownCommand = simple("Unknown command");
    private final SimpleCommandExceptionType unknownArgument = simple("Incorrect argument for command");
    private final SimpleCommandExceptionType expectedArgumentSeparator = simple("Expected whitespace to end one argument, but found trailing data");

    public Dynamic2CommandExceptionType integerTooLow() { return tooLow; }
    public Dynamic2CommandExceptionType integerTooHigh() { return tooHigh; }
    public Dynamic2CommandExceptionType longTooLow() { return tooLow; }
    public Dynamic2CommandExceptionType longTooHigh() { return tooHigh; }
    public Dynamic2CommandExceptionType floatTooLow() { return tooLow; }
    public Dynamic2CommandExceptionType floatTooHigh() { return tooHigh; }
    public Dynamic2CommandExceptionType doubleTooLow() { return tooLow; }
    public Dynamic2CommandExceptionType doubleTooHigh() { return tooHigh; }
    public DynamicCommandExceptionType literalIncorrect() { return literalIncorrect; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return expectedStartOfQuote; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return expectedEndOfQuote; }
    public DynamicCommandExceptionType readerInvalidEscape() { return invalidEscape; }
    public DynamicCommandExceptionType readerInvalidBool() { return invalidBool; }
    public DynamicCommandExceptionType readerInvalidInt() { return invalidInt; }
    public SimpleCommandExceptionType readerExpectedInt() { return expectedInt; }
    public DynamicCommandExceptionType readerInvalidLong() { return invalidLong; }
    public SimpleCommandExceptionType readerExpectedLong() { return expectedLong; }
    public DynamicCommandExceptionType readerInvalidDouble() { return invalidDouble; }
    public SimpleCommandExceptionType readerExpectedDouble() { return expectedDouble; }
    public DynamicCommandExceptionType readerInvalidFloat() { return invalidFloat; }
    public SimpleCommandExceptionType readerExpectedFloat() { return expectedFloat; }
    public SimpleCommandExceptionType readerExpectedBool() { return expectedBool; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return expectedSymbol; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return unknownCommand; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return unknownArgument; }
    /**
     * There is no dispatcherParseException getter here, unlike Brigadier's exception provider,
     * which has one.
     */
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return expectedArgumentSeparator; }
}
