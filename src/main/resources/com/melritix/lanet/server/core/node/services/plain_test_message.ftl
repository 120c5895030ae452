LiveNX Test Message

This test message was sent to ${recipientAddress} to check the LiveNX e-mail settings.
