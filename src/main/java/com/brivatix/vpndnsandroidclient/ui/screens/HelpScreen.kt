/*
 * Renders a right-to-left help page as a LazyColumn of cards and spacers, and can jump to a named
 * section on request. HelpScreen builds the list from a header, items taken from
 * HelpScreenContent, and two sections built inline that record their own list indices. A
 * LaunchedEffect looks up scrollToSection in a map from section keys to item indices and animates
 * the list to that item. HelpSection, HelpParagraph, HelpSubTitle, HelpStep and HelpBullet are
 * shared pieces for building section content.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivatix.vpndnsandroidclient.ui.theme.VpnCardBackground
import com.brivatix.vpndnsandroidclient.ui.theme.VpnPrimary
import com.brivatix.vpndnsandroidclient.ui.theme.VpnTextSecondary
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel

@Composable
fun HelpScreen(viewModel: MainViewModel, scrollToSection: String? = null) {
    // The list state is created here so that the LaunchedEffect below can drive scrolling, and it
    // is remembered so the scroll position survives recomposition.
    val listState = rememberLazyListState()
    
    // Store list item indices for the sections that can be scrolled to
    val sectionIndices = remember { mutableMapOf(HelpSections.ANTI_DPI to 12, HelpSections.DEEP_SCAN to 14) }

    // This reruns only when scrollToSection changes. The map holds the known sections from the
    // start, so a section below the first screenful is found before its item is composed. The map
    // is a plain map rather than state, so writing to it never triggers recomposition.
    LaunchedEffect(scrollToSection) {
        // A null or unknown key does nothing, because the map lookup returns null and the let
        // block is skipped, so the list stays where it is.
        if (scrollToSection != null) {
            sectionIndices[scrollToSection]?.let { index ->
                listState.animateScrollToItem(index)
            }
        }
    }

    // Forcing RTL flips every Row in the list, so accent bars, step badges and bullet swatches are
    // placed on the right, before their text in reading order.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            state = listState,
            contentPadding = PaddingValues(top = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header
            item {
                // Both header Texts and the Spacer share one item, so together they hold index 0
                // and the sections count from 1.
                Text(
                    text = "راهنمای استفاده",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "نسخه ${viewModel.version}",
                    modifier = Modifier.fillMaxWidth(),
                    color = VpnTextSecondary,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(4.dp))
            }

            // Each value is passed straight in as one item's content, so each takes exactly one
            // index. Intro is 1 and the spacer after the connection fix section is 11, which puts
            // the anti-censorship section at 12.
            item(content = HelpScreenContent.introSection)
            item(content = HelpScreenContent.connectionStepsSection)
            item(content = HelpScreenContent.serverConfigsSection)
            item(content = HelpScreenContent.resolverDnsSection)
            item(content = HelpScreenContent.scanMethodsSection)
            item(content = HelpScreenContent.bestResolversSection)
            item(content = HelpScreenContent.resolverManagementSection)
            item(content = HelpScreenContent.resolverStatusSection)
            item(content = HelpScreenContent.telegramSetupSection)
            item(content = HelpScreenContent.connectionFixSection)
            item(content = HelpScreenContent.spacerAfterConnectionFix)

            // Hard-coded position: header 0, then one item per section or spacer, so this is the
            // 12th item after the header. Adding or removing any item above it makes the scroll
            // land on the wrong section.
            item {
                // Item index of this section, used by scrollToSection
                sectionIndices[HelpSections.ANTI_DPI] = 12
                // Inside HelpSection's content lambda, this is the card's ColumnScope, handed on
                // so the content function places its children in that column.
                HelpSection(title = "راهنمای عبور از سانسور", color = VpnPrimary) {
                    HelpScreenContent.autoRecoveryContent(this)
                }
            }

            // This spacer takes index 13, which is why the deep scan section below sits at 14.
            item(content = HelpScreenContent.spacerAfterAutoRecovery)

            item {
                // Item index of this section, used by scrollToSection
                sectionIndices[HelpSections.DEEP_SCAN] = 14
                // Unlike most sections here, its accent bar uses a literal colour rather than a
                // theme colour.
                HelpSection(title = "اسکن عمیق ریزالور", color = Color(0xFF00BCD4)) {
                    HelpScreenContent.scanRoundsContent(this)
                }
            }

            // These items follow the last indexed section, so adding or removing items here leaves
            // both stored indices correct.
            item(content = HelpScreenContent.spacerAfterScanRounds)
            item(content = HelpScreenContent.mtuSection)
            item(content = HelpScreenContent.importantNotesSection)
            item(content = HelpScreenContent.footerItem)

            // This spacer adds 16dp to the 24dp bottom content padding, plus the 12dp gap before
            // it, leaving about 52dp below the footer.
            item {
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Wraps a section in a full-width rounded card. The card holds a title row with a 4 by 20dp bar in
 * the given colour, then the caller's content in the same padded Column. Because content has a
 * ColumnScope receiver, callers can use column-only modifiers such as align.
 */
@Composable
internal fun HelpSection(title: String, color: Color, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = VpnCardBackground)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Colored accent bar beside the section title
                Box(
                    Modifier
                        .width(4.dp)
                        .height(20.dp)
                        .background(color, RoundedCornerShape(2.dp))
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Content runs after the title row, so it always appears beneath the title.
            content()
        }
    }
}

/**
 * Body text for sections. A 22sp line height on 13sp text spaces wrapped lines more loosely than
 * HelpStep's 20sp. The grey matches step and bullet descriptions, so all body text looks alike.
 */
@Composable
internal fun HelpParagraph(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 4.dp),
        color = Color(0xFFD0D0D0),
        fontSize = 13.sp,
        lineHeight = 22.sp
    )
}

/**
 * A subheading inside a section. It has 10dp of space above and 2dp below, so it sits closer to
 * the text it introduces.
 */
@Composable
internal fun HelpSubTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
        color = Color(0xFFE8E8E8),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * num is shown as given, so callers can pass Persian digits such as "۱". The badge is a 22dp
 * square using VpnPrimary at 20% alpha behind full-opacity VpnPrimary text.
 */
@Composable
internal fun HelpStep(num: String, text: String) {
    // Top alignment keeps the badge beside the first line when the text wraps. The text's 2dp top
    // padding moves that line toward the badge's centre.
    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(VpnPrimary.copy(alpha = 0.2f), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = num,
                color = VpnPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            modifier = Modifier.padding(top = 2.dp),
            color = Color(0xFFD0D0D0),
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * Shows a 12dp colour swatch and then a single Text with the label in bold white, followed by a
 * colon and a space, then the description in grey. Using one Text lets label and description wrap
 * as one paragraph. For example, label "A" and description "B" show as "A: B".
 */
@Composable
internal fun HelpBullet(label: String, description: String, color: Color) {
    // Unlike HelpStep, the swatch is centred vertically, so when the text wraps it sits at the
    // middle of the block rather than beside the first line.
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(12.dp)
                .background(color, RoundedCornerShape(3.dp))
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)) {
                    append("$label: ")
                }
                withStyle(SpanStyle(color = Color(0xFFD0D0D0))) {
                    append(description)
                }
            },
            fontSize = 13.sp
        )
    }
}
