package com.velradex.dont.touch.my.phone.activities;

/** Steps of creating a pattern: draw it, draw it again, done. */
public enum Stage {
    Introduction,
    NeedToConfirm,
    ChoiceConfirmed
}
