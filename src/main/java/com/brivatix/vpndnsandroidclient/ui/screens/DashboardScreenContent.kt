/*
 * Defines composable lambdas stored as internal values rather than declared as functions, so
 * callers can pass them straight into content slots. The Telegram card is a lazy-list item that
 * explains the SOCKS5 setup, opens a t.me link through an ACTION_VIEW intent and shows the same
 * server and port as plain text. The other values are small labels and glyphs: the RowScope ones
 * fit Material button content slots, and the plain ones fit slots with no receiver. Nothing holds
 * state, and no call order is required.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivatix.vpndnsandroidclient.ui.theme.VpnCardBackground
import com.brivatix.vpndnsandroidclient.ui.theme.VpnPrimary
import com.brivatix.vpndnsandroidclient.ui.theme.VpnTextSecondary
import androidx.compose.ui.text.withStyle

// Card explaining how to route Telegram through the local SOCKS5 proxy
internal val telegramProxyCardItem: @Composable LazyItemScope.() -> Unit = {
    val context = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = VpnCardBackground)
    ) {
        // Children stack from the top and align to the start edge, so the title, the hint, the
        // link and the summary read top to bottom in that order.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Telegram Proxy Setup",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "After connecting, tap the link below to set up SOCKS5 proxy in Telegram:",
                color = VpnTextSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            Spacer(modifier = Modifier.height(8.dp))

            // The same host and port appear again in the summary text below, so a change here must
            // be made there too.
            val telegramProxyUrl = "https://t.me/socks?server=127.0.0.1&port=1080"
            // The annotated string only styles the URL with the primary color and an underline;
            // the tap handling comes from the clickable modifier, so a tap anywhere on this Text
            // opens the link.
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        style = androidx.compose.ui.text.SpanStyle(
                            color = VpnPrimary,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append(telegramProxyUrl)
                    }
                },
                modifier = Modifier.clickable {
                    // The https URI is handed to whatever activity handles ACTION_VIEW for it,
                    // usually Telegram or a browser, which then takes over the proxy setup.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(telegramProxyUrl))
                    context.startActivity(intent)
                },
                fontSize = 13.sp
            )

            Spacer(modifier = Modifier.height(8.dp))
            // Plain summary for users who enter the proxy by hand; alpha 0.7 dims it below the
            // link.
            Text(
                text = "SOCKS5  |  Server: 127.0.0.1  |  Port: 1080",
                color = VpnPrimary.copy(alpha = 0.7f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Identical to questionMarkSmall except for its font size, 14.sp against 13.sp.
 */
internal val questionMarkLarge: @Composable () -> Unit = {
    Text(
        text = "?",
        color = VpnTextSecondary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/**
 * The only button label here with a fixed color, a red given as an ARGB hex value; the other
 * labels inherit the content color their button provides.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel", color = Color(0xFFE53935), fontSize = 11.sp)
}

internal val questionMarkSmall: @Composable () -> Unit = {
    Text(
        text = "?",
        color = VpnTextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/**
 * No color is set, so the text takes LocalContentColor from the enclosing button.
 */
internal val reconnectButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Reconnect Now", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The arrow glyph is part of the string, so the label needs no separate icon.
 */
internal val downButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "▼ Down", fontSize = 11.sp)
}

internal val upButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "▲ Up", fontSize = 11.sp)
}

internal val resetButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Reset", fontSize = 11.sp)
}

/**
 * In the row receiver the emoji, the 4.dp spacer and the label sit side by side, and only the
 * label is tinted with the primary color.
 */
internal val copyAllButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "📋", fontSize = 12.sp)
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Copy All", color = VpnPrimary, fontSize = 11.sp)
}

/**
 * Has no receiver, so it fits an icon-style slot rather than a row of button content.
 */
internal val copyIconContent: @Composable () -> Unit = {
    Text(text = "📋", fontSize = 12.sp)
}
