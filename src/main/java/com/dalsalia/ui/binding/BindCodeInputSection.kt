/*
 * The caller owns the code text, bindCode and onBindCodeChange. The keyboard's Done action and the
 * confirm button both call onBindStore, and isLoading switches off both the field and the button
 * while a bind is pending.
 */
package com.dalsalia.ui.binding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dalsalia.R

// 绑定码输入区
@Composable
fun BindCodeInputSection(
    bindCode: String,
    onBindCodeChange: (String) -> Unit,
    onBindStore: () -> Unit,
    isLoading: Boolean
) {
    // The field and button sit centred, 16 dp apart, and both are 320 dp wide so they line up.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // enabled = !isLoading freezes the text during a request. ImeAction.Done gives the
        // keyboard a Done key, which binds just as the button does.
        OutlinedTextField(
            value = bindCode,
            onValueChange = onBindCodeChange,
            label = { Text(stringResource(R.string.enter_bind_code)) },
            singleLine = true,
            enabled = !isLoading,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onBindStore() }),
            modifier = Modifier.width(320.dp)
        )
        Button(onClick = onBindStore, enabled = !isLoading, modifier = Modifier.width(320.dp)) {
            // While loading, a 20 dp spinner takes the place of the label. The button stays
            // disabled then, so a tap does nothing.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.confirm))
            }
        }
    }
}
