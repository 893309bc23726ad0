/*
 * Names six button style variants, from Primary through Danger.
 */
package me.welrotix.ui.components

enum class AntdButtonType {
    Primary,
    Default,
    Dashed,
    Text,
    Link,
    Danger,
}
